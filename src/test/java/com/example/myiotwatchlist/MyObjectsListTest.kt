/*
 * Robolectric tests of the topic list screen, MyObjectsList, run against the in-memory server.
 * Each test seeds users, topics, devices and messages through the API or server.publish, launches
 * the screen, then polls for the rows, toasts or server state its requests lead to. The helpers
 * lay out the RecyclerView so its rows exist as children, open the floating button's action
 * chooser, and fill in and confirm the dialog an action opens.
 */
package com.example.myiotwatchlist

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.example.myiotwatchlist.api.DeviceRegisterRequest
import com.example.myiotwatchlist.api.TopicAddRequest
import com.example.myiotwatchlist.api.TopicAssignRequest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class MyObjectsListTest : StubServerTest() {

    @Test
    fun showsEachTopicWithItsLastMessageSortedByName() {
        val auth = loggedIn()
        api.addTopic(auth, TopicAddRequest("temperatura")).execute()
        val deviceId = linkedDevice(auth, "humedad")
        // Two messages on the same topic, so the row must show the later one, "45%".
        server.publish(deviceId, "clave", "humedad", "40%")
        server.publish(deviceId, "clave", "humedad", "45%")

        val list = launchList().findViewById<RecyclerView>(R.id.TheList)
        waitFor("two rows") { list.adapter!!.itemCount == 2 }
        val rows = rows(list, R.id.textObjectName, R.id.textLastMessage)
        // humedad is listed before temperatura although it was added later, and a topic with no
        // messages reads "Sin datos".
        assertEquals(listOf(listOf("humedad", "45%"), listOf("temperatura", "Sin datos")), rows)
        // Child 1 is the temperatura row, the one without data, so its timestamp view is hidden.
        assertEquals(View.GONE, list.getChildAt(1).findViewById<View>(R.id.textTimestamp).visibility)
    }

    @Test
    fun aUserWithoutTopicsIsToldSo() {
        loggedIn()
        launchList()
        waitFor("the notice") { ShadowToast.getTextOfLatestToast() == "No hay topics asignados." }
    }

    @Test
    fun aReloadStopsTheFetchOfTheOneBefore() {
        val auth = loggedIn()
        (1..10).forEach { api.addTopic(auth, TopicAddRequest("t$it")).execute() }
        val activity = launchList()
        val list = activity.findViewById<RecyclerView>(R.id.TheList)
        waitFor("the first row") { list.adapter!!.itemCount > 0 }

        // The floating button reloads the topics while the first load still fetches their messages.
        activity.findViewById<View>(R.id.floatingActionButton).performClick()
        waitFor("ten rows") { list.adapter!!.itemCount == 10 }
        settle()
        // Each fetch logs a "Consultando" line under FETCH. Two complete loads of ten topics would
        // log 20, so a count below 20 means the first load stopped.
        val fetches = ShadowLog.getLogsForTag("FETCH").count { "Consultando" in it.msg }
        assertTrue("$fetches fetches: the first load went on", fetches < 20)
    }

    @Test
    fun createDeviceRefusesAnEmptyNameThenCreatesTheDevice() {
        val auth = loggedIn()
        val activity = launchList()

        // Item 0 of the chooser opens the device dialog, whose fields take the name and then the
        // password, in that order.
        fillAndConfirm(chooseAction(activity, 0), "", "clave")
        assertEquals("Nombre y contraseña son obligatorios", ShadowToast.getTextOfLatestToast())

        fillAndConfirm(chooseAction(activity, 0), "sensor", "clave")
        // Polled on the server, because the dialog's request finishes asynchronously.
        waitFor("the device") { api.getDevices(auth).execute().body()!!.any { it.name == "sensor" } }
    }

    @Test
    fun createTopicAddsItToTheServerAndTheList() {
        val auth = loggedIn()
        val activity = launchList()

        fillAndConfirm(chooseAction(activity, 1), "temp")
        val list = activity.findViewById<RecyclerView>(R.id.TheList)
        waitFor("the row") { list.adapter!!.itemCount == 1 }
        // Both refreshes that follow the creation have ended, and the row is not listed twice.
        settle()
        // The row shows the short name, while the server lists the full "users/ana/temp".
        assertEquals(listOf(listOf("temp", "Sin datos")), rows(list, R.id.textObjectName, R.id.textLastMessage))
        assertEquals(listOf("users/ana/temp"), api.getTopics(auth).execute().body())
    }

    @Test
    fun assignLinksTheDeviceToTheTopic() {
        val auth = loggedIn()
        api.addTopic(auth, TopicAddRequest("temp")).execute()
        api.addDevice(auth, DeviceRegisterRequest("sensor", "clave")).execute()
        val activity = launchList()

        // Confirmed without typing anything; with one device and one topic there is only one pair
        // to assign.
        fillAndConfirm(chooseAction(activity, 2))
        waitFor("the toast") { ShadowToast.getTextOfLatestToast()?.contains("asociado") == true }
        assertEquals("Topic 'users/ana/temp' asociado con éxito.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("users/ana/temp"), api.getDevices(auth).execute().body()!!.single().topics)
    }

    @Test
    fun tappingATopicOpensItsHistory() {
        val auth = loggedIn()
        val deviceId = linkedDevice(auth, "temp")
        listOf("uno", "dos", "tres").forEach { server.publish(deviceId, "clave", "temp", it) }
        val activity = launchList()
        val list = activity.findViewById<RecyclerView>(R.id.TheList)
        waitFor("the row") { list.adapter!!.itemCount == 1 }
        // Called only for the layout, so that row 0 exists as a child view that can be tapped.
        rows(list)
        list.getChildAt(0).performClick()

        // The intent recorded by the tap carries the topic extra, and the viewer is built from it
        // as Android would build it.
        val intent = shadowOf(activity).nextStartedActivity
        val viewer = Robolectric.buildActivity(MyObjectViewer::class.java, intent).setup().get()
        assertEquals("temp", viewer.findViewById<TextView>(R.id.txtTopicTitle).text.toString())
        val history = viewer.findViewById<RecyclerView>(R.id.historyRecyclerView)
        waitFor("the history") { history.adapter!!.itemCount == 3 }
        // The server answers newest first, so "tres", published last, is row 1.
        assertEquals(
            listOf(listOf("1", "tres"), listOf("2", "dos"), listOf("3", "uno")),
            rows(history, R.id.textIndex, R.id.textMessage)
        )
    }

    private fun launchList() = Robolectric.buildActivity(MyObjectsList::class.java).setup().get()

    /**
     * Creates the topic and a device "sensor" with password "clave", then links them, so tests can
     * publish to the topic as that device.
     */
    private fun linkedDevice(auth: String, topic: String): String {
        api.addTopic(auth, TopicAddRequest(topic)).execute()
        val deviceId = api.addDevice(auth, DeviceRegisterRequest("sensor", "clave")).execute().body()!!.deviceId
        api.assignTopic(auth, TopicAssignRequest(deviceId, topic)).execute()
        return deviceId
    }

    /** Lays the list out and reads the given text views of each row. */
    private fun rows(list: RecyclerView, vararg ids: Int): List<List<String>> {
        // A RecyclerView in a test gets no layout pass on its own, so it has no child rows.
        // Measuring and laying it out at 1000 by 1000 creates as many row views as fit.
        val spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY)
        list.measure(spec, spec)
        list.layout(0, 0, 1000, 1000)
        return (0 until list.childCount).map { row -> ids.map { list.getChildAt(row).findViewById<TextView>(it).text.toString() } }
    }

    /** Taps the floating button, waits for the devices and topics that it loads, and picks an action. */
    private fun chooseAction(activity: MyObjectsList, which: Int): AlertDialog {
        activity.findViewById<View>(R.id.floatingActionButton).performClick()
        settle()
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        // With a null view, performItemClick still runs the list's item listener for position
        // which, as a tap would.
        chooser.listView.performItemClick(null, which, which.toLong())
        // Picking an item closes the chooser and shows the action's own dialog, which is now the
        // latest one.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun fillAndConfirm(dialog: AlertDialog, vararg texts: String) {
        // Fields are found in view-tree order and zipped with the texts. The first text goes to
        // the first EditText, and fields beyond the texts keep their content.
        editTexts(dialog.window!!.decorView).zip(texts).forEach { (field, text) -> field.setText(text) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the main-thread work posted by the confirm, such as a refusal toast, before the
        // caller checks it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Walks the tree depth-first, so the fields come back in layout order.
     */
    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
