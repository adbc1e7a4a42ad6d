-- Data of the host database stand-in: static and dynamic lookups, the admin user, groups, an entity,
-- an investment, the object definitions of the configuration and staging objects (their instance
-- tables odf_ca_<code> are made from the attribute rows below) and one configuration per interface
-- and source type.
insert into cmn_sec_users (user_name, first_name, last_name, email) values ('admin', 'Admin', 'Istrator', 'admin@localhost');
insert into cmn_sec_groups (group_code, group_name) values ('TIME_ENTRY', 'Time Entry'), ('PROJECT_MANAGER', 'Project Manager'), ('EXTERNAL', 'External Staff');
insert into entity (entity) values ('FENRALIA');

insert into cmn_attributes values (1, 'ID'), (2, 'LOOKUP_CODE'), (3, 'LOOKUP_ENUM'), (4, 'NAME');
insert into cmn_lookup_types values ('Z_ITD_INTFC_SRC_TYPE'), ('Z_ITD_INTFC_TGT_TYPE'), ('Z_ITD_INTFC_STATUS'), ('Z_ITD_INTFC_TYPE'),
    ('Z_ITD_INTFC_OPERATION_TYPE'), ('Z_ITD_SEC_GROUPS'), ('Z_ITD_USERS'), ('Z_ITD_ENTITIES'), ('Z_ITD_RESOURCES');
insert into cmn_list_of_values (lookup_type_code, lookup_source_code) select lookup_type, 'LOOKUP_SOURCE_STATIC' from cmn_lookup_types where lookup_type like 'Z_ITD_INTFC%';
insert into cmn_lov_objects select lookup_type, 3, 4, 'LOV_SELECT' from cmn_lookup_types where lookup_type like 'Z_ITD_INTFC%';
insert into cmn_lookups (lookup_type, lookup_enum, name) values
    ('Z_ITD_INTFC_SRC_TYPE', 1, 'CSV'), ('Z_ITD_INTFC_SRC_TYPE', 2, 'LDAP'), ('Z_ITD_INTFC_SRC_TYPE', 3, 'REST'),
    ('Z_ITD_INTFC_TGT_TYPE', 1, 'User'), ('Z_ITD_INTFC_TGT_TYPE', 2, 'Resource'), ('Z_ITD_INTFC_TGT_TYPE', 3, 'Department'), ('Z_ITD_INTFC_TGT_TYPE', 4, 'Transaction'),
    ('Z_ITD_INTFC_STATUS', 1, 'New'), ('Z_ITD_INTFC_STATUS', 2, 'Imported into Staging'), ('Z_ITD_INTFC_STATUS', 3, 'Validated'), ('Z_ITD_INTFC_STATUS', 4, 'Warning'),
    ('Z_ITD_INTFC_STATUS', 5, 'Failed'), ('Z_ITD_INTFC_STATUS', 6, 'Processed'), ('Z_ITD_INTFC_STATUS', 7, 'Processed with Warnings'),
    ('Z_ITD_INTFC_TYPE', 1, 'Resource'), ('Z_ITD_INTFC_TYPE', 2, 'Department'), ('Z_ITD_INTFC_TYPE', 3, 'Actuals'),
    ('Z_ITD_INTFC_OPERATION_TYPE', 1, 'Create'), ('Z_ITD_INTFC_OPERATION_TYPE', 2, 'Update'), ('Z_ITD_INTFC_OPERATION_TYPE', 3, 'Deactivate');
insert into cmn_lov_queries values
    (1, 'select id, group_code, group_name as name from cmn_sec_groups where is_active = 1'),
    (2, 'select id, user_name, first_name || '' '' || last_name as name from cmn_sec_users'),
    (3, 'select id, entity as name from entity'),
    (4, 'select id, unique_name, first_name || '' '' || last_name as name from srm_resources');
insert into cmn_list_of_values values ('Z_ITD_SEC_GROUPS', 'LOOKUP_SOURCE_DYNAMIC', 1), ('Z_ITD_USERS', 'LOOKUP_SOURCE_DYNAMIC', 2), ('Z_ITD_ENTITIES', 'LOOKUP_SOURCE_DYNAMIC', 3), ('Z_ITD_RESOURCES', 'LOOKUP_SOURCE_DYNAMIC', 4);
insert into cmn_lov_objects values ('Z_ITD_SEC_GROUPS', 1, 4, 'LOV_SELECT'), ('Z_ITD_USERS', 1, 4, 'LOV_SELECT'), ('Z_ITD_ENTITIES', 1, 4, 'LOV_SELECT'), ('Z_ITD_RESOURCES', 1, 4, 'LOV_SELECT');

insert into odf_objects (code, name, api_alias, parent_object_code) values
    ('resource', 'Resource', 'resources', null), ('department', 'Department', 'departments', null), ('project', 'Project', 'projects', null),
    ('z_itd_intfc_cfg', 'Interface Configuration', 'z_itd_intfc_cfg', null),
    ('z_itd_intfc_srctostg', 'Source to Staging', 'z_itd_intfc_srctostg', 'z_itd_intfc_cfg'),
    ('z_itd_intfc_stgtotgt', 'Staging to Target', 'z_itd_intfc_stgtotgt', 'z_itd_intfc_cfg'),
    ('z_itd_intfc_cfg_grp', 'Group Configuration', 'z_itd_intfc_cfg_grp', 'z_itd_intfc_cfg'),
    ('z_itd_intfc', 'Interface Staging', 'z_itd_intfc', null),
    ('z_itd_intfc_res', 'Staged Resource', 'z_itd_intfc_res', 'z_itd_intfc'),
    ('z_itd_intfc_dept', 'Staged Department', 'z_itd_intfc_dept', 'z_itd_intfc'),
    ('z_itd_intfc_actuals', 'Staged Actual', 'z_itd_intfc_actuals', 'z_itd_intfc');
insert into inv_investments (code, name, odf_object_code) values ('PRJ001', 'Interface Rollout', 'project');
insert into imp_transactionimporterrors values ('RESOURCE', 'Resource does not exist'), ('INVESTMENT', 'Investment does not exist'), ('VALUES', 'Date or quantity is missing');

-- attributes: (object, code, data type, extended type or size, multi-valued, lookup); the API alias is the code
create temporary table attr (o text, c text, t text, x text, m integer, l text);
insert into attr values
    ('resource', '_internalId', 'number', null, 0, null), ('resource', 'uniqueName', 'string', '64', 0, null), ('resource', 'firstName', 'string', '80', 0, null),
    ('resource', 'lastName', 'string', '80', 0, null), ('resource', 'email', 'string', '240', 0, null), ('resource', 'isActive', 'number', 'boolean', 0, null),
    ('resource', 'availability', 'number', 'double', 0, null), ('resource', 'resourceType', 'number', null, 0, null), ('resource', 'z_imported_by_intfc', 'number', 'boolean', 0, null),
    ('department', 'z_cost_center', 'string', '30', 0, null),
    ('z_itd_intfc_cfg', 'z_src_type', 'number', null, 0, 'Z_ITD_INTFC_SRC_TYPE'), ('z_itd_intfc_cfg', 'z_intfc_type', 'number', null, 0, 'Z_ITD_INTFC_TYPE'),
    ('z_itd_intfc_cfg', 'z_base_dir_path', 'string', '500', 0, null), ('z_itd_intfc_cfg', 'z_rel_file_pattern', 'string', '200', 0, null),
    ('z_itd_intfc_cfg', 'z_dt_fmt_in_filename', 'string', '40', 0, null), ('z_itd_intfc_cfg', 'z_csv_delimiter', 'string', '5', 0, null),
    ('z_itd_intfc_cfg', 'z_no_of_header_lines', 'number', null, 0, null), ('z_itd_intfc_cfg', 'z_process_all_files', 'number', 'boolean', 0, null),
    ('z_itd_intfc_cfg', 'z_read_src_in_batch', 'number', 'boolean', 0, null), ('z_itd_intfc_cfg', 'z_upload_file_in_obj', 'number', 'boolean', 0, null),
    ('z_itd_intfc_cfg', 'z_overwrite_files', 'number', 'boolean', 0, null), ('z_itd_intfc_cfg', 'z_post_txn', 'number', 'boolean', 0, null),
    ('z_itd_intfc_cfg', 'z_limit_source', 'number', null, 0, null), ('z_itd_intfc_cfg', 'z_limit_default', 'number', null, 0, null),
    ('z_itd_intfc_cfg', 'z_limit_get_obj_inst', 'number', null, 0, null), ('z_itd_intfc_cfg', 'z_limit_get_target', 'number', null, 0, null),
    ('z_itd_intfc_cfg', 'z_custom_settings', 'string', '2000', 0, null),
    ('z_itd_intfc_srctostg', 'z_src_index', 'number', null, 0, null), ('z_itd_intfc_srctostg', 'z_src_field', 'string', '200', 0, null),
    ('z_itd_intfc_srctostg', 'z_stg_attr_api', 'string', '100', 0, null), ('z_itd_intfc_srctostg', 'z_trunc_on_exceed', 'number', 'boolean', 0, null),
    ('z_itd_intfc_srctostg', 'z_active', 'number', 'boolean', 0, null),
    ('z_itd_intfc_stgtotgt', 'z_stg_attr_api', 'string', '100', 0, null), ('z_itd_intfc_stgtotgt', 'z_tgt_type', 'number', null, 0, 'Z_ITD_INTFC_TGT_TYPE'),
    ('z_itd_intfc_stgtotgt', 'z_tgt_attr_api', 'string', '100', 0, null), ('z_itd_intfc_stgtotgt', 'z_tgt_attr_code', 'string', '100', 0, null),
    ('z_itd_intfc_stgtotgt', 'z_tgt_default_val', 'string', '200', 0, null), ('z_itd_intfc_stgtotgt', 'z_warn_on_invalid', 'number', 'boolean', 0, null),
    ('z_itd_intfc_stgtotgt', 'z_tgt_fallback_val', 'string', '200', 0, null), ('z_itd_intfc_stgtotgt', 'z_tgt_put_allowed', 'number', null, 0, null),
    ('z_itd_intfc_stgtotgt', 'z_tgt_post_allowed', 'number', null, 0, null), ('z_itd_intfc_stgtotgt', 'z_active', 'number', 'boolean', 0, null),
    ('z_itd_intfc_cfg_grp', 'z_default', 'number', 'boolean', 0, null), ('z_itd_intfc_cfg_grp', 'z_src_grp_identifier', 'string', '100', 0, null),
    ('z_itd_intfc_cfg_grp', 'z_groups', 'number', null, 1, 'Z_ITD_SEC_GROUPS'),
    ('z_itd_intfc', 'z_src_type', 'number', null, 0, 'Z_ITD_INTFC_SRC_TYPE'), ('z_itd_intfc', 'z_intfc_type', 'number', null, 0, 'Z_ITD_INTFC_TYPE'),
    ('z_itd_intfc', 'z_cfg_inst_code', 'string', '100', 0, null), ('z_itd_intfc', 'z_file_name', 'string', '200', 0, null), ('z_itd_intfc', 'z_file', 'attachment', null, 0, null),
    ('z_itd_intfc', 'z_import_from_z_file', 'number', 'boolean', 0, null), ('z_itd_intfc', 'z_duration_ms', 'number', null, 0, null),
    ('z_itd_intfc_res', 'z_res_type_cl', 'number', null, 0, null), ('z_itd_intfc_res', 'z_user_name_cl', 'string', '64', 0, null), ('z_itd_intfc_res', 'z_res_code_cl', 'string', '64', 0, null),
    ('z_itd_intfc_res', 'z_first_name_cl', 'string', '80', 0, null), ('z_itd_intfc_res', 'z_last_name_cl', 'string', '80', 0, null), ('z_itd_intfc_res', 'z_email_cl', 'string', '240', 0, null),
    ('z_itd_intfc_res', 'z_active_src', 'string', '10', 0, null), ('z_itd_intfc_res', 'z_user_status_cl', 'number', null, 0, null), ('z_itd_intfc_res', 'z_is_active_cl', 'number', 'boolean', 0, null),
    ('z_itd_intfc_res', 'z_availability_src', 'string', '20', 0, null), ('z_itd_intfc_res', 'z_availability_cl', 'number', 'double', 0, null),
    ('z_itd_intfc_res', 'z_groups_src', 'string', '200', 0, null), ('z_itd_intfc_res', 'z_groups_cl', 'number', null, 1, 'Z_ITD_SEC_GROUPS'),
    ('z_itd_intfc_res', 'z_user_id', 'number', null, 0, null), ('z_itd_intfc_res', 'z_res_id', 'number', null, 0, null),
    ('z_itd_intfc_dept', 'z_dept_code_cl', 'string', '30', 0, null), ('z_itd_intfc_dept', 'z_dept_name_cl', 'string', '80', 0, null), ('z_itd_intfc_dept', 'z_parent_code_cl', 'string', '30', 0, null),
    ('z_itd_intfc_dept', 'z_dept_desc_cl', 'string', '240', 0, null), ('z_itd_intfc_dept', 'z_active_src', 'string', '10', 0, null), ('z_itd_intfc_dept', 'z_is_active_cl', 'number', 'boolean', 0, null),
    ('z_itd_intfc_dept', 'z_manager_src', 'string', '64', 0, null), ('z_itd_intfc_dept', 'z_manager_cl', 'number', null, 0, 'Z_ITD_USERS'),
    ('z_itd_intfc_dept', 'z_entity_cl', 'number', null, 0, 'Z_ITD_ENTITIES'), ('z_itd_intfc_dept', 'z_cost_center_cl', 'string', '30', 0, null),
    ('z_itd_intfc_dept', 'z_depth_cl', 'number', null, 0, null), ('z_itd_intfc_dept', 'z_obs_path_cl', 'string', '2000', 0, null),
    ('z_itd_intfc_actuals', 'z_ext_id_cl', 'string', '80', 0, null), ('z_itd_intfc_actuals', 'z_res_code_cl', 'string', '64', 0, null), ('z_itd_intfc_actuals', 'z_inv_code_cl', 'string', '64', 0, null),
    ('z_itd_intfc_actuals', 'z_task_cl', 'string', '64', 0, null), ('z_itd_intfc_actuals', 'z_date_src', 'string', '20', 0, null), ('z_itd_intfc_actuals', 'z_trans_date_cl', 'date', null, 0, null),
    ('z_itd_intfc_actuals', 'z_units_src', 'string', '20', 0, null), ('z_itd_intfc_actuals', 'z_delta_units_cl', 'number', 'double', 0, null),
    ('z_itd_intfc_actuals', 'z_delta_cost_cl', 'number', 'double', 0, null), ('z_itd_intfc_actuals', 'z_delta_costrate_cl', 'number', 'double', 0, null),
    ('z_itd_intfc_actuals', 'z_delta_billrate_cl', 'number', 'double', 0, null), ('z_itd_intfc_actuals', 'z_voucher_cl', 'string', '30', 0, null),
    ('z_itd_intfc_actuals', 'z_trans_type_cl', 'string', '10', 0, null);
-- every configuration and staging object has a code and a name; every staging subobject a status, message, row number and operation type
insert into attr select code, 'code', 'string', '40', 0, null from odf_objects where code like 'z_itd%';
insert into attr select code, 'name', 'string', '80', 0, null from odf_objects where code like 'z_itd%';
insert into attr select code, 'z_status', 'number', null, 0, 'Z_ITD_INTFC_STATUS' from odf_objects where code like 'z_itd_intfc%' and code not like '%cfg%' and code not in ('z_itd_intfc_srctostg', 'z_itd_intfc_stgtotgt');
insert into attr select code, 'z_message', 'string', '2000', 0, null from odf_objects where code like 'z_itd_intfc%' and code not like '%cfg%' and code not in ('z_itd_intfc_srctostg', 'z_itd_intfc_stgtotgt');
insert into attr select code, c, 'number', null, 0, null from odf_objects, (values ('z_row_number'), ('z_operation_type')) v(c) where parent_object_code = 'z_itd_intfc';
insert into odf_attributes (object_code, code, api_alias, name, is_custom, data_type, extended_type, data_size, is_multi_valued, lookup_type)
select o, c, c, initcap(replace(c, '_', ' ')), case when c like 'z\_%' then 1 else 0 end, t,
       case when x ~ '^\d+$' then null else x end, case when x ~ '^\d+$' then x::integer end, m, l from attr;

do $$
declare obj record;
begin
    for obj in select code, parent_object_code from odf_objects where code like 'z_itd%' order by id loop
        execute format('create table %I (id serial primary key, odf_parent_id integer, created_date timestamp default now(), created_by text, '
            || 'last_updated_date timestamp default now(), last_updated_by text%s)', 'odf_ca_' || obj.code,
            (select string_agg(format(', %I %s', code, case when is_multi_valued = 1 or data_type in ('string', 'attachment') then 'text'
                when data_type = 'date' then 'timestamp' when extended_type = 'boolean' then 'integer' else 'numeric' end)
                -- a staged row starts as Imported into Staging, as the host's attribute default sets it
                || case when code = 'z_status' and obj.parent_object_code = 'z_itd_intfc' then ' default 2' else '' end, '' order by id)
             from odf_attributes where object_code = obj.code));
    end loop;
end $$;

-- configurations: one per interface and source type
insert into odf_ca_z_itd_intfc_cfg (code, name, z_intfc_type, z_src_type, z_base_dir_path, z_rel_file_pattern, z_dt_fmt_in_filename, z_csv_delimiter,
    z_no_of_header_lines, z_process_all_files, z_read_src_in_batch, z_upload_file_in_obj, z_overwrite_files, z_post_txn,
    z_limit_source, z_limit_default, z_limit_get_obj_inst, z_limit_get_target) values
    ('RES_CSV', 'Resources from CSV', 1, 1, 'target/interfaces/resources', 'resources_(\d{8})\.csv', 'yyyyMMdd', ';', 1, 0, 1, 1, 1, 0, 1000, 50, 200, 200),
    ('RES_LDAP', 'Resources from LDAP', 1, 2, null, null, null, ';', 1, 0, 1, 0, 0, 0, 1000, 50, 200, 200),
    ('RES_REST', 'Resources from REST', 1, 3, null, null, null, ';', 1, 0, 1, 0, 0, 0, 1000, 50, 200, 200),
    ('DEPT_CSV', 'Departments from CSV', 2, 1, 'target/interfaces/departments', 'departments_(\d{8})\.csv', 'yyyyMMdd', ';', 1, 0, 1, 0, 1, 0, 1000, 50, 200, 200),
    ('DEPT_REST', 'Departments from REST', 2, 3, null, null, null, ';', 1, 0, 1, 0, 0, 0, 1000, 50, 200, 200),
    ('ACT_CSV', 'Actuals from CSV', 3, 1, 'target/interfaces/actuals', 'actuals_(\d{8})\.csv', 'yyyyMMdd', ';', 1, 0, 1, 0, 1, 1, 1000, 50, 200, 200),
    ('ACT_REST', 'Actuals from REST', 3, 3, null, null, null, ';', 1, 0, 1, 0, 0, 1, 1000, 50, 200, 200);

-- source to staging: CSV columns by index, LDAP attributes and JSON paths by field
create temporary table src (t integer, stg text, idx integer, ldap text, json text);
insert into src values
    (1, 'z_user_name_cl', 0, 'uid', 'users/userName'), (1, 'z_res_code_cl', 1, 'employeeNumber', 'users/resourceCode'),
    (1, 'z_first_name_cl', 2, 'givenName', 'users/firstName'), (1, 'z_last_name_cl', 3, 'sn', 'users/lastName'),
    (1, 'z_email_cl', 4, 'mail', 'users/email'), (1, 'z_active_src', 5, 'employeeType', 'users/active'),
    (1, 'z_availability_src', 6, 'roomNumber', 'users/availability'), (1, 'z_groups_src', 7, 'businessCategory', 'users/groups'),
    (2, 'z_dept_code_cl', 0, null, 'departments/code'), (2, 'z_dept_name_cl', 1, null, 'departments/name'),
    (2, 'z_parent_code_cl', 2, null, 'departments/parentCode'), (2, 'z_dept_desc_cl', 3, null, 'departments/description'),
    (2, 'z_active_src', 4, null, 'departments/active'), (2, 'z_manager_src', 5, null, 'departments/manager'),
    (2, 'z_cost_center_cl', 6, null, 'departments/costCenter'),
    (3, 'z_ext_id_cl', 0, null, 'actuals/externalId'), (3, 'z_res_code_cl', 1, null, 'actuals/resourceCode'),
    (3, 'z_inv_code_cl', 2, null, 'actuals/investmentCode'), (3, 'z_task_cl', 3, null, 'actuals/task'),
    (3, 'z_date_src', 4, null, 'actuals/date'), (3, 'z_units_src', 5, null, 'actuals/units'),
    (3, 'z_delta_cost_cl', 6, null, 'actuals/cost'), (3, 'z_voucher_cl', 7, null, 'actuals/voucher');
insert into odf_ca_z_itd_intfc_srctostg (odf_parent_id, code, name, z_src_index, z_src_field, z_stg_attr_api, z_trunc_on_exceed, z_active)
select cfg.id, 'S' || lpad(row_number() over (partition by cfg.id)::text, 3, '0'), src.stg,
       case when cfg.z_src_type = 1 then src.idx end, case cfg.z_src_type when 2 then src.ldap when 3 then src.json end, src.stg, 1, 1
from odf_ca_z_itd_intfc_cfg cfg inner join src on src.t = cfg.z_intfc_type and (cfg.z_src_type != 2 or src.ldap is not null);

-- staging to target: target type 1 user, 2 resource, 3 department, 4 transaction; none for attributes only the validation writes.
-- The target attribute code names a custom attribute, and for departments every written attribute.
create temporary table tgt (t integer, stg text, tgt_type integer, api text, default_val text, warn integer, fallback text, put integer);
insert into tgt values
    (1, 'z_user_id', 1, '_internalId', null, 0, null, 1), (1, 'z_user_name_cl', 1, 'userName', null, 0, null, 1),
    (1, 'z_first_name_cl', 1, 'firstName', null, 0, null, 1), (1, 'z_last_name_cl', 1, 'lastName', null, 0, null, 1),
    (1, 'z_email_cl', 1, 'email', null, 1, null, 3), (1, 'z_user_status_cl', 1, 'status', null, 0, null, 1),
    (1, 'z_groups_cl', 1, 'userGroups', null, 1, null, 1), (1, 'z_res_id', 2, '_internalId', null, 0, null, 1),
    (1, 'z_res_code_cl', 2, 'uniqueName', null, 0, null, 1), (1, 'z_res_code_cl', 1, 'resourceName', null, 0, null, 1),
    (1, 'z_is_active_cl', 2, 'isActive', null, 0, null, 1),
    (1, 'z_availability_cl', 2, 'availability', null, 1, '8', 1), (1, 'z_res_type_cl', 2, 'resourceType', '1', 0, null, 1),
    (1, 'z_operation_type', null, null, null, 0, null, 1),
    (2, '_internalId', 3, 'staging_internalId', null, 0, null, 1), (2, 'z_dept_code_cl', 3, 'code', null, 0, null, 1),
    (2, 'z_dept_name_cl', 3, 'name', null, 0, null, 1), (2, 'z_parent_code_cl', 3, 'parentCode', null, 0, null, 1),
    (2, 'z_dept_desc_cl', 3, 'description', null, 0, null, 1), (2, 'z_is_active_cl', 3, 'isActive', null, 0, null, 1),
    (2, 'z_manager_cl', 3, 'managerDbId', null, 1, null, 1), (2, 'z_entity_cl', 3, 'entityDbId', '1', 0, null, 1),
    (2, 'z_cost_center_cl', 3, 'z_cost_center', null, 0, null, 1), (2, 'z_depth_cl', 3, 'depth', null, 0, null, 1),
    (2, 'z_obs_path_cl', 3, 'obsPath', null, 0, null, 1),
    (3, 'z_ext_id_cl', 4, 'externalID', null, 0, null, 1), (3, 'z_res_code_cl', 4, 'resourceID', null, 0, null, 1),
    (3, 'z_inv_code_cl', 4, 'investmentID', null, 0, null, 1), (3, 'z_task_cl', 4, 'taskID', null, 0, null, 1),
    (3, 'z_trans_date_cl', 4, 'transactionDate', null, 0, null, 1), (3, 'z_delta_units_cl', 4, 'units', null, 0, null, 1),
    (3, 'z_delta_costrate_cl', 4, 'actualCostRate', null, 0, null, 1), (3, 'z_delta_billrate_cl', 4, 'billRate', null, 0, null, 1),
    (3, 'z_voucher_cl', 4, 'voucherNumber', null, 0, null, 1), (3, 'z_trans_type_cl', 4, 'transactionType', 'L', 0, null, 1),
    (3, 'z_operation_type', null, null, '1', 0, null, 1);
insert into odf_ca_z_itd_intfc_stgtotgt (odf_parent_id, code, name, z_stg_attr_api, z_tgt_type, z_tgt_attr_api, z_tgt_attr_code,
    z_tgt_default_val, z_warn_on_invalid, z_tgt_fallback_val, z_tgt_put_allowed, z_tgt_post_allowed, z_active)
select cfg.id, 'T' || lpad(row_number() over (partition by cfg.id)::text, 3, '0'), tgt.stg, tgt.stg, tgt.tgt_type, tgt.api,
       case when tgt.api like 'z\_%' or tgt.tgt_type = 3 then tgt.api end, tgt.default_val, tgt.warn, tgt.fallback, tgt.put, 1, 1
from odf_ca_z_itd_intfc_cfg cfg inner join tgt on tgt.t = cfg.z_intfc_type;

-- groups: every user gets the default group, the identifiers add the others
insert into odf_ca_z_itd_intfc_cfg_grp (odf_parent_id, code, name, z_default, z_src_grp_identifier, z_groups)
select cfg.id, g.code, g.name, g.def, g.ident, (select '[' || string_agg(id::text, ',') || ']' from cmn_sec_groups where group_code = any (g.groups))
from odf_ca_z_itd_intfc_cfg cfg, (values ('G1', 'Default', 1, null, array['TIME_ENTRY']), ('G2', 'Project Managers', 0, 'PM', array['PROJECT_MANAGER']),
    ('G3', 'Externals', 0, 'EXT', array['EXTERNAL'])) g(code, name, def, ident, groups)
where cfg.z_intfc_type = 1;
