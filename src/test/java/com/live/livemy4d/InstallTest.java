/*
 * Checks that a first launch creates the six app tables and seeds one row in each settings table.
 */
package com.live.livemy4d;

import static org.junit.Assert.assertEquals;

import host.Host;

import org.junit.Test;

public class InstallTest extends AppTest {

    @Test
    public void firstStartMakesTheDatabase() throws Exception {
        Host.launch();
        assertEquals("day_result,moneybox_save,urls_save,user_lang,user_rdcd2,user_sstat1",
                query("SELECT group_concat(name) FROM (SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'android%' ORDER BY name)"));
        assertEquals("1|0", query("SELECT langID || '|' || langSet FROM user_lang"));
        // In SQLite, || with a NULL gives NULL, so "1||||||" proves all six columns hold empty
        // strings, not NULL.
        assertEquals("1||||||", query("SELECT rdcdID || '|' || cdValue || '|' || rdValue || '|' || didValue || '|' || buyReq || '|' || xValue || '|' || yValue FROM user_rdcd2"));
        assertEquals("1", query("SELECT count(*) FROM user_sstat1 WHERE statID = 1"));
        assertEquals("1", query("SELECT count(*) FROM urls_save WHERE urlID = 1"));
    }
}
