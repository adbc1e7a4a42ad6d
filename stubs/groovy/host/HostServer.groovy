/*
 * Stand-in for the host's REST API (paths after /ppm/rest/v1) and its XOG endpoint (/niku/xog): a small
 * HTTP server on this machine over the host database stand-in. Only the calls the library makes are
 * served; every reply is read from or written to the database. Start: HostServer.start(port).
 */
package host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import groovy.sql.GroovyRowResult
import groovy.sql.Sql
import groovy.xml.XmlSlurper

import java.sql.Timestamp
import java.time.LocalDate
import java.time.LocalDateTime

class HostServer {
    HttpServer server

    static HostServer start(Integer port = URI.create(HostSettings.restBaseUrl).port) {
        HostServer host = new HostServer(server: HttpServer.create(new InetSocketAddress('localhost', port), 0))
        host.server.createContext('/') { HttpExchange exchange -> host.handle(exchange) }
        host.server.start()
        return host
    }

    void stop() {
        server.stop(0)
    }

    void handle(HttpExchange exchange) {
        Map reply
        try {
            HostSettings.openSql().withCloseable { Sql sql ->
                String session = exchange.requestHeaders.getFirst('authToken')
                // Only an authToken that names a session row is accepted; the Clarity REST API
                // also takes Basic authentication, which gets 401 here.
                GroovyRowResult user = session ? sql.firstRow('select usr.user_name from cmn_session s inner join cmn_sec_users usr on usr.id = s.user_id where s.session_id = ?', [session]) : null
                String path = exchange.requestURI.path
                if (!user) {
                    reply = [status: 401, body: [errorCode: 'api.unauthorized', errorMessage: 'No valid session']]
                } else if (path.startsWith('/niku/xog')) {
                    reply = [status: 200, body: xog(sql, exchange.requestBody.getText('UTF-8')), type: 'text/xml']
                } else {
                    List<String> segments = path.replaceFirst('^/ppm/rest/v1/?', '').split('/').findAll { it }
                    reply = rest(sql, user.user_name as String, exchange, segments, query(exchange.requestURI.rawQuery))
                }
            }
        } catch (Exception e) {
            reply = [status: 500, body: [errorCode: 'api.internalError', errorMessage: e.message]]
        }
        byte[] bytes = reply.body instanceof byte[] ? reply.body : (reply.body instanceof String ? reply.body : JsonOutput.toJson(reply.body)).getBytes('UTF-8')
        exchange.responseHeaders.set('Content-Type', reply.type ?: 'application/json')
        exchange.sendResponseHeaders(reply.status as Integer, bytes.length ?: -1)
        exchange.responseBody.withCloseable { it.write(bytes) }
    }

    static Map<String, String> query(String rawQuery) {
        return rawQuery?.split('&')?.findAll { it.contains('=') }?.collectEntries {
            [it.substring(0, it.indexOf('=')), URLDecoder.decode(it.substring(it.indexOf('=') + 1), 'UTF-8')]
        } ?: [:]
    }

    Map rest(Sql sql, String userName, HttpExchange exchange, List<String> segments, Map<String, String> params) {
        String method = exchange.requestMethod
        if (segments[0] == 'virtual' && segments[1] == 'attachments') {
            return method == 'POST' ? uploadAttachment(sql, exchange) : downloadAttachment(sql, segments[2] as Integer)
        }
        Map payload = method in ['POST', 'PATCH', 'PUT'] ? new JsonSlurper().parse(exchange.requestBody.bytes ?: '{}'.bytes) as Map : [:]
        List<Map> items = payload.containsKey('d') ? payload.d as List<Map> : [payload]
        switch (segments[0]) {
            case 'describeAttributes':
                return page(describeAttributes(sql), params, segments)
            case 'users':
                return method == 'GET' ? page(users(sql), params, segments) : bulk(items) { Map item -> writeUser(sql, method == 'POST', item) }
            case 'resources':
                return method == 'GET' ? page(resources(sql), params, segments) : bulk(items) { Map item -> writeResource(sql, item) }
            case 'inboundTransactions':
                return bulk(items) { Map item -> writeTransaction(sql, item) }
            case 'copy':
                Map copied = instances(sql, segments[3], ['id = ?', segments[4] as Integer])[0]
                if (!copied) {
                    return [status: 404, body: [errorCode: 'api.notFound', errorMessage: "No instance ${segments[4]}"]]
                }
                Map<String, Map> copiedAttributes = attributes(sql, segments[3])
                Map values = copied.findAll { k, v -> copiedAttributes.containsKey(k) && k != 'z_file' } + payload
                return single(bulk([values]) { Map item -> writeInstance(sql, userName, segments[3], copiedAttributes, null, segments[2] as Integer, item) })
        }
        GroovyRowResult investment = segments.size() == 3 && segments[2] == 'tasks' ? sql.firstRow('select inv.id from inv_investments inv inner join odf_objects obj on obj.code = inv.odf_object_code where obj.api_alias = ? and inv.id = ?', [segments[0], segments[1] as Integer]) : null
        if (investment) {
            return bulk(items) { Map item -> writeTask(sql, investment.id as Integer, item) }
        }
        String objectCode = sql.firstRow('select code from odf_objects where api_alias = ? and code like ?', [segments.size() > 2 ? segments[2] : segments[0], 'z\\_%'])?.code
        if (!objectCode) {
            return [status: 404, body: [errorCode: 'api.notFound', errorMessage: "Unknown resource /${segments.join('/')}"]]
        }
        Integer parentId = segments.size() > 2 ? segments[1] as Integer : null
        if (method == 'GET' && segments.size() == 2) {
            Map instance = instances(sql, objectCode, ['id = ?', segments[1] as Integer])[0]
            return instance ? [status: 200, body: instance] : [status: 404, body: [errorCode: 'api.notFound', errorMessage: "No instance ${segments[1]}"]]
        }
        if (method == 'GET') {
            return page(instances(sql, objectCode, ['odf_parent_id = ?', parentId]), params, segments)
        }
        Map<String, Map> attributes = attributes(sql, objectCode)
        Map reply = bulk(items) { Map item -> writeInstance(sql, userName, objectCode, attributes, method == 'POST' ? null : item._internalId as Integer, parentId, item) }
        return payload.containsKey('d') ? reply : single(reply)
    }

    static Map single(Map reply) {
        return reply.body._errors ? [status: 400, body: reply.body._errors[0]] : [status: 200, body: reply.body._results[0]]
    }

    // Every item is written on its own; a failed item becomes an entry of _errors, the others of _results.
    static Map bulk(List<Map> items, Closure<Map> write) {
        if (!items) {
            return [status: 400, body: [errorCode: 'api.emptyRequestBody', errorMessage: 'The request body is empty']]
        }
        List results = [], errors = []
        items.each { Map item ->
            try {
                results << write(item)
            } catch (HostError e) {
                errors << [resourceId: e.resourceId, httpStatus: 400, errorCode: e.errorCode, errorMessage: e.message, requestData: item]
            }
        }
        return [status: 200, body: [_results: results, _errors: errors]]
    }

    static class HostError extends Exception {
        String errorCode
        Object resourceId

        HostError(String errorCode, Object resourceId, String message) {
            super(message)
            this.errorCode = errorCode
            this.resourceId = resourceId
        }
    }

    // Filters (clauses "attr = value", "attr != value", "attr in (a,b)" joined by and), selects the fields and pages a list.
    static Map page(List<Map> all, Map<String, String> params, List<String> segments) {
        // Only =, != and in clauses are read, all taken as joined by and; the Clarity REST filter
        // also has or, comparisons such as > and functions such as startsWith, which this stub
        // does not understand.
        List<Map> clauses = ((params.filter ?: '') =~ /(\w+)\s*(!=|=|in)\s*(\([^()]*\)|'[^']*'|[^\s()]+)/).collect { m ->
            [attr: m[1], op: m[2], values: (m[3].startsWith('(') ? m[3][1..-2].split(',') : [m[3]]).collect { it.trim().replaceAll(/^'|'$/, '') }]
        }
        List<Map> matching = all.findAll { Map row ->
            clauses.every { Map c -> (c.op == '!=') ^ c.values.any { same(row[c.attr], it) } }
        }
        Integer limit = (params.limit ?: '25') as Integer, offset = (params.offset ?: '0') as Integer
        List<String> fields = params.fields?.split(',')?.toList()
        List<Map> results = matching.drop(offset).take(limit).collect { Map row -> fields ? row.subMap(['_internalId'] + fields) : row }
        Map body = [_results: results, _totalCount: matching.size(), _pageSize: limit, _recordsReturned: results.size()]
        if (offset + limit < matching.size()) {
            body._next = "${HostSettings.restBaseUrl}/${segments.join('/')}?limit=${limit}&offset=${offset + limit}".toString()
        }
        return [status: 200, body: body]
    }

    static boolean same(Object value, String filterValue) {
        if (value instanceof Number) {
            return filterValue.isBigDecimal() && (value as BigDecimal) == (filterValue as BigDecimal)
        }
        return value?.toString() == filterValue || (value instanceof List && value*.toString().contains(filterValue))
    }

    static List<Map> describeAttributes(Sql sql) {
        // isActive and isDeprecated are fixed at true and false for every attribute here, while
        // the host reports each attribute's own state.
        return sql.rows('''select attr.*, obj.api_alias as object_alias from odf_attributes attr inner join odf_objects obj on obj.code = attr.object_code order by attr.id''').collect { row ->
            [_internalId: row.id, resourceName: row.object_alias, code: row.code, name: row.api_alias, label: row.name, isCustom: row.is_custom == 1,
             dataType: row.data_type, extendedType: row.extended_type, size: row.data_size, isReadOnly: row.is_read_only == 1,
             isMultiValued: row.is_multi_valued == 1, lookupType: row.lookup_type, isActive: true, isDeprecated: false]
        }
    }

    static List<Map> users(Sql sql) {
        return sql.rows('select usr.*, res.unique_name from cmn_sec_users usr left outer join srm_resources res on res.user_id = usr.id order by usr.id').collect { row ->
            [_internalId: row.id, userName: row.user_name, resourceName: row.unique_name, firstName: row.first_name, lastName: row.last_name, email: row.email,
             status: row.user_status_id, isLdap: row.is_ldap == 1, externalId: row.external_id,
             userGroups: sql.rows('select group_id from cmn_sec_user_groups where user_id = ? order by group_id', [row.id])*.group_id]
        }
    }

    static List<Map> resources(Sql sql) {
        return sql.rows('select res.*, odf.z_imported_by_intfc, odf.z_restore_alloc from srm_resources res left outer join odf_ca_resource odf on odf.id = res.id order by res.id').collect { row ->
            [_internalId: row.id, uniqueName: row.unique_name, firstName: row.first_name, lastName: row.last_name, fullName: row.full_name, email: row.email,
             isActive: row.is_active == 1, resourceType: row.resource_type, employmentType: row.person_type, manager: row.manager_id,
             dateOfHire: format(row.date_of_hire), dateOfTermination: format(row.date_of_termination), availability: row.availability,
             z_imported_by_intfc: row.z_imported_by_intfc == 1, z_restore_alloc: row.z_restore_alloc == 1]
        }
    }

    // POST creates the user with its resource (named resourceName, else userName); PATCH changes the given fields of a user.
    static Map writeUser(Sql sql, boolean create, Map item) {
        Map columns = [userName: 'user_name', firstName: 'first_name', lastName: 'last_name', email: 'email', status: 'user_status_id', externalId: 'external_id', isLdap: 'is_ldap']
        Integer id = item._internalId as Integer
        if (create) {
            if (!item.userName || sql.firstRow('select 1 from cmn_sec_users where upper(user_name) = upper(?)', [item.userName])) {
                throw new HostError('api.duplicateOrMissingUserName', item.userName, "User name \"${item.userName}\" is missing or exists already")
            }
            id = sql.executeInsert('insert into cmn_sec_users (user_name) values (?)', [item.userName])[0][0] as Integer
            Integer resourceId = sql.firstRow('select coalesce(max(id), 0) + 1 as id from srm_resources').id as Integer
            sql.execute('insert into srm_resources (id, unique_name, first_name, last_name, full_name, email, user_id) values (?, ?, ?, ?, ?, ?, ?)',
                    [resourceId, item.resourceName ?: item.userName, item.firstName, item.lastName, "${item.lastName}, ${item.firstName}".toString(), item.email, id])
            sql.execute('insert into odf_ca_resource (id) values (?)', [resourceId])
        } else if (!id || !sql.firstRow('select 1 from cmn_sec_users where id = ?', [id])) {
            throw new HostError('api.notFound', id, "No user with id ${id}")
        }
        update(sql, 'cmn_sec_users', id, item, columns)
        if (item.containsKey('userGroups')) {
            sql.execute('delete from cmn_sec_user_groups where user_id = ?', [id])
            item.userGroups?.each { sql.execute('insert into cmn_sec_user_groups (user_id, group_id) values (?, ?)', [id, it as Integer]) }
        }
        return [_internalId: id, userName: sql.firstRow('select user_name from cmn_sec_users where id = ?', [id]).user_name]
    }

    static Map writeResource(Sql sql, Map item) {
        Integer id = item._internalId as Integer
        if (!id || !sql.firstRow('select 1 from srm_resources where id = ?', [id])) {
            throw new HostError('api.notFound', id, "No resource with id ${id}")
        }
        if (item.uniqueName && sql.firstRow('select 1 from srm_resources where upper(unique_name) = upper(?) and id != ?', [item.uniqueName, id])) {
            throw new HostError('api.duplicateUniqueName', id, "Resource id \"${item.uniqueName}\" exists already")
        }
        update(sql, 'srm_resources', id, item, [uniqueName: 'unique_name', firstName: 'first_name', lastName: 'last_name', fullName: 'full_name', email: 'email',
                isActive: 'is_active', resourceType: 'resource_type', employmentType: 'person_type', manager: 'manager_id', availability: 'availability',
                dateOfHire: 'date_of_hire', dateOfTermination: 'date_of_termination'])
        update(sql, 'odf_ca_resource', id, item, [z_imported_by_intfc: 'z_imported_by_intfc', z_restore_alloc: 'z_restore_alloc'])
        return [_internalId: id, uniqueName: sql.firstRow('select unique_name from srm_resources where id = ?', [id]).unique_name]
    }

    static Map writeTransaction(Sql sql, Map item) {
        if (!item.resourceID || !item.investmentID || item.units == null || !item.transactionDate) {
            throw new HostError('api.missingValue', item.externalID, 'resourceID, investmentID, units and transactionDate are required')
        }
        Integer id = sql.executeInsert('''insert into imp_transactionimport (external_id, resource_code, investment_code, task_id, transdate, quantity, actualcost,
                chargeable, transtype, voucherno, group_id, notes) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)''',
                [item.externalID, item.resourceID, item.investmentID, item.taskID, value(item.transactionDate), item.units as BigDecimal, item.actualCostRate as BigDecimal,
                 item.chargeable ? 1 : 0, item.transactionType, item.voucherNumber, item.groupID as Integer, item.notes])[0][0] as Integer
        return [_internalId: id, externalID: item.externalID]
    }

    static Map writeTask(Sql sql, Integer investmentId, Map item) {
        if (!item.code || sql.firstRow('select 1 from prj_tasks where investment_id = ? and code = ?', [investmentId, item.code])) {
            throw new HostError('api.duplicateOrMissingCode', item.code, "Task code \"${item.code}\" is missing or exists already")
        }
        Integer id = sql.executeInsert('insert into prj_tasks (investment_id, code, name, start_date, finish_date) values (?, ?, ?, ?, ?)',
                [investmentId, item.code, item.name ?: item.code, value(item.startDate), value(item.finishDate)])[0][0] as Integer
        return [_internalId: id, code: item.code]
    }

    // Sets the given item fields (api name to column); booleans are stored as 1 or 0.
    static void update(Sql sql, String table, Integer id, Map item, Map<String, String> columns) {
        Map<String, String> given = columns.findAll { api, column -> item.containsKey(api) }
        if (given) {
            sql.executeUpdate("update ${table} set ${given.values().collect { "${it} = ?" }.join(', ')} where id = ?".toString(),
                    given.keySet().collect { value(item[it]) } + [id])
        }
    }

    static Object value(Object value) {
        if (value instanceof Boolean) {
            return value ? 1 : 0
        }
        if (value instanceof String && value ==~ /\d{4}-\d{2}-\d{2}(T.*)?/) {
            return Timestamp.valueOf(value.length() == 10 ? LocalDate.parse(value).atStartOfDay() : LocalDateTime.parse(value))
        }
        return value
    }

    static String format(Object value) {
        return value ? (value as Timestamp).toLocalDateTime().withNano(0).toString().padRight(19, ':00') : null
    }

    // The object's attribute rows by their code (which is their API alias).
    static Map<String, Map> attributes(Sql sql, String objectCode) {
        return sql.rows('select * from odf_attributes where object_code = ? order by id', [objectCode]).collectEntries { [it.code, it] }
    }

    static List<Map> instances(Sql sql, String objectCode, List condition) {
        Collection<Map> attributes = attributes(sql, objectCode).values()
        return sql.rows("select * from odf_ca_${objectCode} where ${condition[0]} order by id".toString(), condition.drop(1)).collect { row ->
            [_internalId: row.id, createdDate: format(row.created_date), createdBy: row.created_by, lastUpdatedDate: format(row.last_updated_date), lastUpdatedBy: row.last_updated_by] +
                    attributes.collectEntries { attr -> [attr.code, read(sql, objectCode, row, attr)] }
        }
    }

    static Object read(Sql sql, String objectCode, Map row, Map attr) {
        Object value = row[attr.code]
        if (attr.data_type == 'attachment') {
            GroovyRowResult file = sql.firstRow('select id, file_name, mime_type from clb_attachments where object_code = ? and instance_id = ? and attribute_code = ? order by id desc', [objectCode, row.id, attr.code])
            return file ? [fileName: file.file_name, mimeType: file.mime_type, url: "${HostSettings.restBaseUrl}/virtual/attachments/${file.id}".toString()] : null
        }
        if (value == null) {
            return null
        }
        if (attr.is_multi_valued == 1) {
            return new JsonSlurper().parseText(value as String)
        }
        if (attr.extended_type == 'boolean') {
            return value == 1
        }
        return attr.data_type == 'date' ? format(value) : (value instanceof BigDecimal && value.scale() <= 0 ? value as Long : value)
    }

    // Inserts (id null) or updates an instance; an unknown attribute or a string longer than the attribute's size fails the item.
    static Map writeInstance(Sql sql, String userName, String objectCode, Map<String, Map> attributes, Integer id, Integer parentId, Map item) {
        Map values = item.findAll { k, v -> k != '_internalId' && attributes[k]?.data_type != 'attachment' }
        values.each { k, v ->
            if (!attributes.containsKey(k)) {
                throw new HostError('api.unknownAttribute', id, "Unknown attribute ${k} of ${objectCode}")
            }
            if (attributes[k].data_size && v instanceof String && v.length() > attributes[k].data_size) {
                throw new HostError('api.valueTooLong', id, "Value of ${k} is longer than ${attributes[k].data_size}")
            }
            // a number attribute takes a number given as text too
            if (attributes[k].data_type == 'number' && v instanceof String) {
                if (v && !v.isBigDecimal()) {
                    throw new HostError('api.invalidNumber', id, "Value of ${k} is not a number")
                }
                values[k] = v ? v.toBigDecimal() : null
            }
        }
        List params = values.collect { k, v -> attributes[k].is_multi_valued == 1 && v != null ? JsonOutput.toJson(v instanceof List ? v : [v]) : (v instanceof Number || v instanceof Boolean || attributes[k].data_type == 'date' ? value(v) : (v == null ? null : v.toString())) }
        List<String> columns = values.keySet().toList()
        if (id == null) {
            List<String> allColumns = ['odf_parent_id', 'created_by', 'last_updated_by'] + columns
            id = sql.executeInsert("insert into odf_ca_${objectCode} (${allColumns.join(', ')}) values (${allColumns.collect { '?' }.join(', ')})".toString(),
                    [parentId, userName, userName] + params)[0][0] as Integer
        } else if (!sql.executeUpdate("update odf_ca_${objectCode} set ${(columns.collect { "${it} = ?" } + ['last_updated_by = ?', 'last_updated_date = now()']).join(', ')} where id = ? and (? is null or odf_parent_id = ?)".toString(),
                params + [userName, id, parentId, parentId])) {
            throw new HostError('api.notFound', id, "No instance ${id} of ${objectCode}")
        }
        return [_internalId: id]
    }

    // Multipart form: the file is stored as the attachment of the named attribute of the instance.
    static Map uploadAttachment(Sql sql, HttpExchange exchange) {
        String boundary = exchange.requestHeaders.getFirst('Content-Type').replaceFirst('.*boundary=', '')
        String body = new String(exchange.requestBody.bytes, 'ISO-8859-1')
        Map fields = [:]
        body.split("--${boundary}").findAll { it.contains('Content-Disposition') }.each { String part ->
            String head = part.substring(0, part.indexOf('\r\n\r\n'))
            String content = part.substring(part.indexOf('\r\n\r\n') + 4).replaceFirst('\r\n$', '')
            String name = (head =~ /name="([^"]*)"/)[0][1]
            fields[name] = head.contains('filename=') ? [fileName: (head =~ /filename="([^"]*)"/)[0][1], content: content.getBytes('ISO-8859-1')] : content
        }
        String objectCode = sql.firstRow('select code from odf_objects where api_alias = ?', [fields.resourceName])?.code
        if (!objectCode || !fields.file || !sql.firstRow("select 1 from odf_ca_${objectCode} where id = ?".toString(), [fields.resourceId as Integer])) {
            return [status: 400, body: [errorCode: 'api.invalidAttachment', errorMessage: "No instance ${fields.resourceId} of ${fields.resourceName} or no file"]]
        }
        Integer id = sql.executeInsert('insert into clb_attachments (object_code, instance_id, attribute_code, file_name, mime_type, content) values (?, ?, ?, ?, ?, ?)',
                [objectCode, fields.resourceId as Integer, fields.attributeName, fields.file.fileName, 'text/csv', fields.file.content])[0][0] as Integer
        return [status: 200, body: [_internalId: id, fileName: fields.file.fileName]]
    }

    static Map downloadAttachment(Sql sql, Integer id) {
        GroovyRowResult file = sql.firstRow('select content from clb_attachments where id = ?', [id])
        return file ? [status: 200, body: file.content as byte[], type: 'application/octet-stream'] : [status: 404, body: [errorCode: 'api.notFound', errorMessage: "No attachment ${id}"]]
    }

    // XOG write of departments: each Department element (nested under its parent) is inserted or updated by its code.
    static String xog(Sql sql, String request) {
        def bus = new XmlSlurper().parseText(request)
        List<String> errors = []
        Integer written = 0
        Closure writeDepartment
        writeDepartment = { department, Integer parentId ->
            String code = department.@department_code.text()
            Integer entityId = sql.firstRow('select id from entity where entity = ?', [department.@entity.text()])?.id as Integer
            String managerCode = department.@dept_manager_code.text()
            Integer managerId = managerCode ? sql.firstRow('select user_id from srm_resources where unique_name = ?', [managerCode])?.user_id as Integer : null
            if (!code || !entityId || (managerCode && !managerId)) {
                errors << "Department ${code}: unknown entity \"${department.@entity}\" or manager \"${managerCode}\"".toString()
                return
            }
            List values = [department.@short_description.text(), department.Description.text(), department.@is_active.text() as Integer, parentId, managerId, entityId]
            Integer id = sql.firstRow('select id from departments where departcode = ?', [code])?.id as Integer
            if (id) {
                sql.executeUpdate('update departments set shortdesc = ?, description = ?, is_active = ?, parent_department_id = ?, department_manager_id = ?, entity_id = ? where id = ?', values + [id])
            } else {
                id = sql.executeInsert('insert into departments (shortdesc, description, is_active, parent_department_id, department_manager_id, entity_id, departcode) values (?, ?, ?, ?, ?, ?, ?)', values + [code])[0][0] as Integer
                sql.execute('insert into odf_ca_department (id) values (?)', [id])
            }
            department.CustomInformation.ColumnValue.each { column ->
                if (sql.firstRow('select 1 from odf_attributes where object_code = ? and code = ?', ['department', column.@name.text()])) {
                    sql.executeUpdate("update odf_ca_department set ${column.@name.text()} = ? where id = ?".toString(), [column.text() ?: null, id])
                }
            }
            written++
            department.Department.each { writeDepartment(it, id) }
        }
        // Only Departments under the request's root are written, with the session taken from the
        // authToken header; the host's XOG reads its session from the SOAP Auth header and serves
        // other object types and reads as well.
        bus.Departments.Department.each { writeDepartment(it, null) }
        String errorInformation = errors.collect { "<ErrorInformation><Severity>ERROR</Severity><Description>${groovy.xml.XmlUtil.escapeXml(it)}</Description></ErrorInformation>" }.join('')
        return """<?xml version="1.0" encoding="UTF-8"?><XOGOutput><Object type="department"/><Status state="${errors ? 'FATAL' : 'SUCCESS'}"/>""" +
                """<Statistics totalNumberOfRecords="${written + errors.size()}" insertedNumberOfRecords="${written}" failureRecords="${errors.size()}"/><Records>${errorInformation}</Records></XOGOutput>"""
    }
}
