/*
 * Stand-in for the host's security identifier: the session of one host user.
 */
package com.niku.union.security

import host.HostSettings

class SecurityIdentifier {
    String userName
    String sessionId

    void clearSessionProperties() {
        HostSettings.openSql().withCloseable { it.execute('delete from cmn_session where session_id = ?', [sessionId]) }
    }
}
