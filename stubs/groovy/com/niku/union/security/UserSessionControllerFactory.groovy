/*
 * Stand-in for the host's session factory: opens a session for an existing user of the host database.
 */
package com.niku.union.security

import host.HostSettings

class UserSessionControllerFactory {
    static final UserSessionControllerFactory instance = new UserSessionControllerFactory()

    SecurityIdentifier init(String userName) {
        return HostSettings.openSql().withCloseable { sql ->
            def user = sql.firstRow('select id from cmn_sec_users where user_name = ?', [userName])
            if (!user) {
                return null
            }
            String sessionId = UUID.randomUUID().toString()
            sql.execute('insert into cmn_session (session_id, user_id) values (?, ?)', [sessionId, user.id])
            new SecurityIdentifier(userName: userName, sessionId: sessionId)
        }
    }
}
