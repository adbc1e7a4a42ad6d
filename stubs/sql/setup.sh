#!/bin/bash
# Host database stand-in: installs PostgreSQL if it is missing, starts it, creates the ppm role and
# database and loads the host schema and data (anew on every call).
set -e
cd "$(dirname "$0")/../.."
if ! command -v pg_ctlcluster >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
service postgresql start
su postgres -c "psql -tc \"select 1 from pg_roles where rolname = 'ppm'\"" | grep -q 1 || \
    su postgres -c "psql -c \"create role ppm login password 'ppm'\""
su postgres -c "psql -tc \"select 1 from pg_database where datname = 'ppm'\"" | grep -q 1 || \
    su postgres -c "createdb -O ppm ppm"
PGPASSWORD=ppm psql -h localhost -U ppm ppm -q -v ON_ERROR_STOP=1 -f stubs/sql/host-schema.sql -f stubs/sql/host-data.sql
