/*
 * Stand-in for the host's XBL service. Only importWIPActuals.xql is known: it imports the posted
 * WIP transactions (ppa_wip, status 0) into the actuals table of the host database.
 */
package com.niku.njs.xbl

import com.niku.union.security.SecurityIdentifier
import host.HostSettings

class XBLService {
    static void process(SecurityIdentifier securityIdentifier, String params, String xql, List args) {
        if (xql != 'importWIPActuals.xql') {
            throw new IllegalArgumentException("Unknown XBL process ${xql}")
        }
        HostSettings.openSql().withCloseable { sql ->
            if (!sql.firstRow('select 1 from cmn_session where session_id = ?', [securityIdentifier?.sessionId])) {
                throw new SecurityException('No valid session')
            }
            sql.execute('''
                insert into prj_actuals (transno, resource_code, investment_code, transdate, quantity)
                select wip.transno, wip.resource_code, wip.investment_code, wip.transdate, wip.quantity
                from ppa_wip wip
                where wip.status = 0 and not exists (select 1 from prj_actuals a where a.transno = wip.transno)
            ''')
        }
    }
}
