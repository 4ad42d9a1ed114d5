/*
 * Exercises the page's ExecuteSQL requests against the app's local database and, with a
 * StubServer, its sync with a server. sql passes an ExecuteSQL message straight to the bridge,
 * tagging each request with a retID whose n counts up from 1 within a test. replies then collects
 * the omnis_sql_callbackFromWrapper scripts and parses their JSON, so each reply can be matched to
 * its request by n and checked through its Info and ResultSet. Requests run on a database thread,
 * and their replies reach the page in send order. Each test starts its own activity, some after
 * changing settings first.
 */
package net.alrato.android

import android.app.Activity
import android.content.Intent
import android.os.Looper

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

import net.alrato.stubs.StubServer

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private lateinit var activity: MainActivity
    /**
     * Counts the sql calls in the current test; the pre-increment makes the first request's n
     * equal 1.
     */
    private var sent = 0
    /**
     * Bind definitions for the item table, one entry per column, in the same order as the values
     * in each bind row.
     */
    private val defs = JSONArray("""[["id",26,0],["name",21,0]]""")
    /**
     * Selects every item in id order, fetching at most 10 rows.
     */
    private val selectItems = JSONObject().put("SqlText", "select id, name from item order by id").put("FetchCap", 10)

    /** Sends the page's ExecuteSQL message for request (retID {"n": count of messages sent}). */
    private fun sql(request: String, params: JSONObject = JSONObject()) = AppHarness.bridge(activity).sendMessage(
        JSONObject().put("ID", "ExecuteSQL").put("Data", JSONObject().put("retID", JSONObject().put("n", ++sent))
            .put("ULID", request).put("Params", params)).toString())

    /** The next count replies, each omnis_sql_callbackFromWrapper('<json>') read back as the page gets it. */
    private fun replies(count: Int) = AppHarness.scripts(activity, "omnis_sql_callbackFromWrapper('", count).map {
        // A reply arrives as a JavaScript string literal. The call around it is stripped first,
        // and then each backslash escape is undone: \n becomes a newline and any other escaped
        // character stands for itself, so \' becomes '.
        val literal = it.removePrefix("omnis_sql_callbackFromWrapper('").removeSuffix("');")
        JSONObject(Regex("""\\(.)""").replace(literal) { m -> if (m.groupValues[1] == "n") "\n" else m.groupValues[1] })
    }.also { assertEquals(count, it.size) }

    /**
     * Reduces a reply's Info to an (ErrorCode, ErrorText) pair, the shape the assertions compare,
     * as in 0 to "OK".
     */
    private fun JSONObject.info() = getJSONObject("Info").let { it.getInt("ErrorCode") to it.optString("ErrorText") }
    private fun JSONObject.values() = getJSONObject("ResultSet").getJSONArray("Values").toString()
    /**
     * Builds the syncinit parameters for the stub server's address with fixed credentials and a
     * Timeout of 5.
     */
    private fun login(server: StubServer) =
        JSONObject().put("HostString", server.url()).put("Username", "anna").put("Password", "secret").put("Timeout", 5)

    @Test
    fun executeSqlRequestsAnswerInOrderThroughTheCallback() {
        // LocalDBName is set before the activity starts because the database is opened at start.
        AppHarness.settings("LocalDBName" to "Shop.DB")
        activity = AppHarness.start()
        sql("execute", JSONObject().put("SqlText", "create table item(id INTEGER primary key, name VARCHAR(40))"))
        sql("execute", JSONObject().put("SqlText", "create unique index item_name on item(name)"))
        // BindVars holds three rows, so this one insert request writes all three. Each value is
        // matched by position to BindDefs and named in the SQL by @[id] or @[name].
        sql("insert", JSONObject().put("SqlText", "insert into item values (@[id], @[name])").put("BindDefs", defs)
            .put("BindVars", JSONArray("""[[1,"pen"],[2,"ink"],[3,"pad"]]""")))
        // This is a single bind row, and only id is used by the SQL. FetchCap 2 returns the first
        // two of the three rows, and the fetch that follows returns the last one.
        sql("selectfetch", JSONObject().put("SqlText", "select id, name from item where id >= @[id] order by id")
            .put("BindDefs", defs).put("BindVars", JSONArray("""[1,""]""")).put("FetchCap", 2))
        sql("fetch", JSONObject().put("FetchCap", 2))
        sql("selecttables")
        sql("selectcolumns", JSONObject().put("TableName", "item"))
        sql("selectindexes", JSONObject().put("TableName", "item"))
        sql("update", JSONObject().put("SqlText", "update item set name = @[name] where id = @[id]")
            .put("NewDefs", defs).put("NewRow", JSONArray("""[2,"ink2"]""")).put("OldDefs", defs).put("OldRow", JSONArray("""[2,"ink"]""")))
        sql("delete", JSONObject().put("SqlText", "delete from item where id = @[id]").put("BindDefs", defs)
            .put("BindVars", JSONArray("""[1,"pen"]""")))
        sql("selectfetch", selectItems)

        val r = replies(11)
        // Eleven requests give eleven replies, and their n values of 1 to 11 in order show that
        // replies keep request order.
        assertEquals((1..11).toList(), r.map { it.getJSONObject("ID").getInt("n") })
        r.forEach { assertEquals(0 to "OK", it.info()) }
        // The column defs come back with three extra fields after each bind def, and name's
        // declared length of 40 appears in the fourth place.
        assertEquals("""[["id",26,0,0,0,0],["name",21,0,40,0,0]]""", r[3].getJSONObject("ResultSet").getJSONArray("ColumnDefs").toString())
        assertEquals("""[[1,"pen"],[2,"ink"]]""", r[3].values())
        assertEquals("""[[3,"pad"]]""", r[4].values())
        assertEquals("""[["item"]]""", r[5].values())
        // selectcolumns gives one row per column with its declared type and length; the last value
        // is 1 only for id, the primary key.
        assertEquals("""[["id","INTEGER",0,0,0,null,1],["name","VARCHAR(40)",40,0,0,null,0]]""", r[6].values())
        // The primary key is listed as an index named PRIMARY, next to the item_name index created
        // above.
        assertEquals("""[["PRIMARY","id",true,false],["item_name","name",false,true]]""", r[7].values())
        // Row 2 carries its updated name and row 1 is gone, so the update and delete both took
        // effect before the final select.
        assertEquals("""[[2,"ink2"],[3,"pad"]]""", r[10].values())
        // LocalDBName Shop.DB is stored as offline/shop.db: the name is lower-cased and kept under
        // an offline folder in filesDir.
        assertTrue(File(activity.filesDir, "offline/shop.db").exists())
    }

    @Test
    fun badSqlAnswersWithItsError() {
        activity = AppHarness.start()
        // The misspelt create fails and leaves no table behind, so the select after it also fails;
        // both replies carry ErrorCode -1 with the database's message in ErrorText.
        sql("execute", JSONObject().put("SqlText", "create tabel item(id integer)"))
        sql("selectfetch", JSONObject().put("SqlText", "select * from item").put("FetchCap", 1))
        val (bad, missing) = replies(2).map { it.info() }
        assertEquals(-1, bad.first)
        assertTrue(bad.second, bad.second.contains("syntax error"))
        assertEquals(-1, missing.first)
        assertTrue(missing.second, missing.second.contains("no such table: item"))
    }

    @Test
    fun aSelectBindsADateAndAMissingBindVariableIsNamedByItsNumber() {
        activity = AppHarness.start()
        val tourDefs = JSONArray("""[["tid",26,0],["day",23,0]]""")
        sql("execute", JSONObject().put("SqlText", "create table tour(tid INTEGER, day DATE)"))
        // Dates are bound as objects with dtY, dtM and dtD fields.
        sql("insert", JSONObject().put("SqlText", "insert into tour values (@[tid], @[day])").put("BindDefs", tourDefs)
            .put("BindVars", JSONArray("""[[1,{"dtY":2025,"dtM":6,"dtD":2}],[2,{"dtY":2025,"dtM":6,"dtD":3}]]""")))
        // A date bound into a select matches only the row stored with the same day, which gives
        // tid 2.
        sql("selectfetch", JSONObject().put("SqlText", "select tid from tour where day = @[day]").put("FetchCap", 5)
            .put("BindDefs", JSONArray("""[["day",23,0]]""")).put("BindVars", JSONArray("""[{"dtY":2025,"dtM":6,"dtD":3}]""")))
        // guidename is not among tourDefs' names. It is the second bind variable in the SQL, so
        // the error names it by the number 2 and gives its name in parentheses.
        sql("selectfetch", JSONObject().put("SqlText", "select tid from tour where tid = @[tid] and day = @[guidename]")
            .put("BindDefs", tourDefs).put("BindVars", JSONArray("""[1,""]""")).put("FetchCap", 5))
        val r = replies(4)
        assertEquals(0 to "OK", r[2].info())
        assertEquals("""[[2]]""", r[2].values())
        assertEquals("Bind variable 2 not found in supplied row data (guidename)", r[3].info().second)
    }

    @Test
    fun aDatetimeColumnGivesItsValuesWithTheTime() {
        activity = AppHarness.start()
        sql("execute", JSONObject().put("SqlText", "create table visit(vid INTEGER, seen DATETIME)"))
        sql("insert", JSONObject().put("SqlText", "insert into visit values (@[vid], @[seen])")
            .put("BindDefs", JSONArray("""[["vid",26,0],["seen",23,0]]"""))
            .put("BindVars", JSONArray("""[1,{"dtY":2025,"dtM":6,"dtD":3,"dtH":14,"dtN":30,"dtS":15}]""")))
        sql("selectfetch", JSONObject().put("SqlText", "select seen from visit").put("FetchCap", 5))
        // A DATETIME value is also written from dtH, dtN and dtS, and it is read back with an
        // added dtG of 0.
        assertEquals("""[[{"dtY":2025,"dtM":6,"dtD":3,"dtH":14,"dtN":30,"dtS":15,"dtG":0}]]""", replies(3)[2].values())
    }

    @Test
    fun aSelectBindsANullValue() {
        activity = AppHarness.start()
        sql("execute", JSONObject().put("SqlText", "create table tour(tid INTEGER, guide VARCHAR(20))"))
        sql("execute", JSONObject().put("SqlText", "insert into tour values (1, 'eva'), (2, null)"))
        // The null in BindVars is bound as SQL NULL, so "guide is" matches only row 2, whose guide
        // was inserted as null.
        sql("selectfetch", JSONObject().put("SqlText", "select tid from tour where guide is @[guide]").put("FetchCap", 5)
            .put("BindDefs", JSONArray("""[["guide",21,0]]""")).put("BindVars", JSONArray("[null]")))
        val r = replies(3)
        assertEquals(0 to "OK", r[2].info())
        assertEquals("[[2]]", r[2].values())
    }

    @Test
    fun aTerminateRequestEndsTheDatabaseThread() {
        // Database threads are found by a class name ending in $DBRequestThread. Removing the ones
        // alive before start isolates the thread this activity created, and single requires there
        // to be exactly one.
        fun databaseThreads() = Thread.getAllStackTraces().keys.filter { it.javaClass.name.endsWith("\$DBRequestThread") }
        val others = databaseThreads()
        activity = AppHarness.start()
        val thread = (databaseThreads() - others.toSet()).single()
        sql("terminate")
        // terminate must make that thread exit; waitFor keeps polling until the thread is no
        // longer alive.
        AppHarness.waitFor { !thread.isAlive }
    }

    @Test
    fun aReplyStillOnItsWayWhenTheDatabaseIsReopenedIsDropped() {
        activity = AppHarness.start()
        sql("execute", JSONObject().put("SqlText", "create table item(id INTEGER)"))
        AppHarness.idle()
        val end = System.currentTimeMillis() + 10_000
        // Waits up to 10 seconds for the database thread to post its reply, which shows as the
        // main looper no longer being idle. The reply is left waiting unprocessed.
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < end) Thread.sleep(5)
        // While its reply waits on the main thread, the settings screen returns a new LocalDBName.
        shadowOf(activity).clickMenuItem(R.id.menuSettings)
        // The settings screen was started for a result. Answering it with LocalDBName in
        // changedSettings makes the activity reopen the database under the new name.
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        AppHarness.settings("LocalDBName" to "other.db")
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, Intent().putExtra("changedSettings", arrayOf("LocalDBName")))
        AppHarness.idle()
        sql("execute", JSONObject().put("SqlText", "create table item(id INTEGER)"))
        // The new request runs against other.db, whose file now exists, and it is the only reply
        // read here.
        assertEquals(0 to "OK", replies(1)[0].info())
        assertTrue(File(activity.filesDir, "offline/other.db").exists())
    }

    @Test
    fun syncinitLoadsTheServersTablesThenSyncExchangesChanges() {
        // Port 0 lets the stub server pick a free port, and url() gives its address.
        val server = StubServer.start(0)
        server.sync.addUser("anna", "secret")
        server.sync.addTable("item", "create table item(id INTEGER primary key, name VARCHAR(40))", "X", "id")
        server.sync.execute("insert into item values (?, ?)", 1, "pen")
        server.sync.execute("insert into item values (?, ?)", 2, "ink")
        activity = AppHarness.start()
        sql("syncinit", login(server))
        sql("selectfetch", selectItems)
        // syncinit logs in and copies the server's item table into the local database, so the
        // select right after it returns the server's two rows.
        val (init, loaded) = replies(2)
        assertEquals(0 to "OK", init.info())
        assertEquals("""[[1,"pen"],[2,"ink"]]""", loaded.values())

        // The insert gives only a name, and the 0 in the bind row is not used by the SQL, so the
        // device assigns the key itself.
        sql("insert", JSONObject().put("SqlText", "insert into item(name) values (@[name])").put("BindDefs", defs)
            .put("BindVars", JSONArray("""[0,"pad"]""")))
        // This row is added on the server after syncinit. sync must bring it to the device and
        // carry the device's new row to the server.
        server.sync.execute("insert into item values (?, ?)", 3, "cap")
        sql("sync")
        sql("selectfetch", selectItems)
        val r = replies(3)
        assertEquals(0 to "OK", r[1].info())
        // The device's insert takes the first key of its range (device 1: 1 * 4194304).
        assertEquals("[[1, pen], [2, ink], [3, cap], [4194304, pad]]", server.sync.rows("select * from item order by id").toString())
        assertEquals("""[[1,"pen"],[2,"ink"],[3,"cap"],[4194304,"pad"]]""", r[2].values())

        server.stop()
        sql("sync")
        // With the server stopped, sync fails with -1 and the connection error in its text.
        val (code, text) = replies(1)[0].info()
        assertEquals(-1, code)
        assertTrue(text, text.contains("Connection refused"))
    }

    @Test
    fun syncinitRefusesMissingLoginAndBadCredentials() {
        val server = StubServer.start(0)
        server.sync.addUser("anna", "secret")
        activity = AppHarness.start()
        // Each of these logins lacks one field, and each is refused with a message that names the
        // missing field.
        for (missing in listOf("HostString", "Username", "Password")) sql("syncinit", login(server).apply { remove(missing) })
        sql("syncinit", login(server).put("Password", "wrong"))
        // sync without a successful syncinit answers with the timeout message.
        sql("sync")
        assertEquals(listOf(-1 to "Missing HostString parameter", -1 to "Missing Username parameter",
            -1 to "Missing Password parameter", -1 to "Sync refused: unknown user or wrong password",
            -1 to "Request cancelled due to timeout"), replies(5).map { it.info() })
        server.stop()
    }

    @Test
    fun aSyncServerThatDoesNotAnswerTimesOut() {
        // A loopback socket with a backlog of 1 that never accepts a connection or replies. With
        // Timeout 1, syncinit gives up with the timeout text, and use closes the socket
        // afterwards.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            activity = AppHarness.start()
            sql("syncinit", JSONObject().put("HostString", "http://localhost:${silent.localPort}")
                .put("Username", "anna").put("Password", "secret").put("Timeout", 1))
            assertEquals(-1 to "Timeout was reached", replies(1)[0].info())
        }
    }
}
