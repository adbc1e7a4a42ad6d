set client_min_messages = warning;
-- Stand-in for the host's database on PostgreSQL: only the tables, views and procedures the library
-- and the stand-ins in stubs/ use, with the host's names. The instance tables odf_ca_<object> of the
-- configuration and staging objects are made from their attribute rows in host-data.sql.
drop schema if exists public cascade;
create schema public;

create table cmn_sec_users (id serial primary key, user_name text unique not null, first_name text, last_name text,
    email text, user_status_id integer default 200, is_ldap integer default 0, external_id text,
    pwd text default 'uOKlIQvhjQY5DkehDm8EWN825FHlOsjjRg+jaQcvmlQ=', salt text);
create table cmn_session (session_id text primary key, user_id integer references cmn_sec_users);
create table cmn_sec_groups (id serial primary key, group_code text unique, group_name text, is_active integer default 1,
    group_role_type text default 'GROUP', principal_type text, right_type text);
create view cmn_sec_groups_v as select g.*, 'en'::text as language_code from cmn_sec_groups g;
create table cmn_sec_user_groups (user_id integer references cmn_sec_users, group_id integer references cmn_sec_groups, primary key (user_id, group_id));

create table srm_resources (id integer primary key, unique_name text unique not null, first_name text, last_name text,
    full_name text, email text, user_id integer references cmn_sec_users, is_active integer default 1,
    resource_type integer default 1, person_type integer, date_of_hire timestamp, date_of_termination timestamp,
    availability numeric default 8, manager_id integer);
create table odf_ca_resource (id integer primary key references srm_resources, z_imported_by_intfc integer default 0, z_restore_alloc integer default 0);

create table entity (id serial primary key, entity text unique);
create table departments (id serial primary key, departcode text unique not null, shortdesc text, description text,
    is_active integer default 1, parent_department_id integer references departments, department_manager_id integer, entity_id integer references entity);
create table odf_ca_department (id integer primary key references departments, z_cost_center text);
create table locationdept (dept_id integer references departments, locn_id integer, departcode text, locationid text);

-- lookups: cmn_attributes names the lookup columns a lookup reads as key and label
create table cmn_attributes (id integer primary key, column_name text);
create table cmn_lookup_types (lookup_type text primary key);
create table cmn_lov_queries (id integer primary key, query_text text);
create table cmn_list_of_values (lookup_type_code text references cmn_lookup_types, lookup_source_code text, sql_text_id integer references cmn_lov_queries);
create table cmn_lov_objects (lookup_type_code text references cmn_lookup_types, key_attribute_id integer references cmn_attributes,
    label_attribute_id integer references cmn_attributes, ui_type text);
create table cmn_lookups (id serial primary key, lookup_type text references cmn_lookup_types, lookup_code text, lookup_enum integer,
    name text, description text, is_active integer default 1);
create view cmn_lookups_v as select l.*, 'en'::text as language_code from cmn_lookups l;

-- object and attribute definitions; api_alias is the name the REST API uses
create table odf_objects (id serial primary key, code text unique, name text, api_alias text unique, parent_object_code text);
create table odf_attributes (id serial primary key, object_code text references odf_objects(code), code text, api_alias text, name text,
    is_custom integer default 1, data_type text, extended_type text, data_size integer, is_read_only integer default 0,
    is_multi_valued integer default 0, lookup_type text, unique (object_code, code));
create table clb_attachments (id serial primary key, object_code text, instance_id integer, attribute_code text, file_name text, mime_type text, content bytea);

create table inv_investments (id serial primary key, code text unique, name text, odf_object_code text references odf_objects(code));
create table prj_tasks (id serial primary key, investment_id integer references inv_investments, code text, name text, start_date timestamp, finish_date timestamp);

-- actuals: the import table, the posted transactions, WIP and the imported actuals
create table imp_transactionimporterrors (errorcode text primary key, description text);
create table imp_transactionimport (id serial primary key, external_id text, resource_code text, investment_code text, task_id text,
    transdate timestamp, quantity numeric, actualcost numeric, chargeable integer, transtype text, voucherno text, group_id integer,
    notes text, importstatus text default 'N', errorcode text references imp_transactionimporterrors);
create table ppa_transcontrol (transno serial primary key, external_id text, resource_code text, investment_code text, task_id text,
    transdate timestamp, quantity numeric, totalcost numeric, voucherno text, status integer default 0);
create table ppa_transcontrolapinfo (id serial primary key, transno integer references ppa_transcontrol, voucherno text);
create table ppa_wip (transno integer primary key, external_id text, resource_code text, investment_code text, transdate timestamp, quantity numeric, status integer default 0);
create table ppa_wip_values (transno integer, currency_type text, totalcost numeric);
create table prj_actuals (transno integer primary key, resource_code text, investment_code text, transdate timestamp, quantity numeric);

-- Checks the pending imports (of one group, if given): a row with an unknown resource or investment
-- stays with status E and its error code; the others become transactions and leave the import table.
create procedure pac_imp_npmtransimport_sp(p_user integer, p_mode integer, p_from text default null, p_to text default null, p_group_id bigint default null)
language plpgsql as $$
begin
    update imp_transactionimport i set importstatus = 'E', errorcode = case
            when not exists (select 1 from srm_resources r where r.unique_name = i.resource_code) then 'RESOURCE'
            when not exists (select 1 from inv_investments v where v.code = i.investment_code) then 'INVESTMENT'
            when i.quantity is null or i.transdate is null then 'VALUES' end
    where importstatus = 'N' and (p_group_id is null or group_id = p_group_id)
    and (not exists (select 1 from srm_resources r where r.unique_name = i.resource_code)
         or not exists (select 1 from inv_investments v where v.code = i.investment_code)
         or i.quantity is null or i.transdate is null);
    with posted as (
        delete from imp_transactionimport where importstatus = 'N' and (p_group_id is null or group_id = p_group_id) returning *)
    insert into ppa_transcontrol (external_id, resource_code, investment_code, task_id, transdate, quantity, totalcost, voucherno)
    select external_id, resource_code, investment_code, task_id, transdate, quantity, actualcost * quantity, voucherno from posted;
    insert into ppa_transcontrolapinfo (transno, voucherno)
    select t.transno, t.voucherno from ppa_transcontrol t
    where t.voucherno is not null and not exists (select 1 from ppa_transcontrolapinfo a where a.transno = t.transno);
end $$;

-- Posts the transactions up to p_to (only those of the given comma-separated voucher ids, if any) to WIP.
create procedure pac_prc_posttowip_job_sp(p_from timestamp, p_to timestamp, p_a text, p_b text, p_voucher_ids text, p_c bigint,
    p_d text, p_e double precision, p_f double precision, p_g double precision, p_h double precision, p_i text, p_j text)
language plpgsql as $$
begin
    with posted as (
        update ppa_transcontrol t set status = 1
        where t.status = 0 and t.transdate <= p_to
        and (p_voucher_ids is null or exists (select 1 from ppa_transcontrolapinfo a
                where a.transno = t.transno and a.id::text = any (string_to_array(p_voucher_ids, ','))))
        returning t.*),
    wip as (
        insert into ppa_wip (transno, external_id, resource_code, investment_code, transdate, quantity)
        select transno, external_id, resource_code, investment_code, transdate, quantity from posted returning transno)
    insert into ppa_wip_values (transno, currency_type, totalcost)
    select p.transno, 'HOME', coalesce(p.totalcost, 0) from posted p;
end $$;
