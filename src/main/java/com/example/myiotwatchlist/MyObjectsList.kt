/*
 * Shows the signed-in user's topics, each with its latest message, and lets the user create
 * devices and topics and link a device to a topic, all through a REST API reached with Retrofit.
 * onCreate builds the API service and the list, then starts the topic load. Topic paths are
 * fetched and turned into TopicListResponse entries. Each topic's last message is then fetched one
 * after another on a background coroutine, and each result is posted to the main thread into
 * topicsWithMessages, the single list the adapter draws. The floating button refreshes the cached
 * device and topic lists and opens a menu of three dialogs whose confirmed input becomes API
 * calls. Every request reads the JWT from the "MyAppPrefs" preferences and quietly does nothing
 * when it is absent.
 */
package com.example.myiotwatchlist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.myiotwatchlist.api.ApiService
import com.example.myiotwatchlist.api.DeviceListResponse
import com.example.myiotwatchlist.api.DeviceRegisterRequest
import com.example.myiotwatchlist.api.DeviceRegisterResponse
import com.example.myiotwatchlist.api.LastMessageRequest
import com.example.myiotwatchlist.api.TopicAddRequest
import com.example.myiotwatchlist.api.TopicAddResponse
import com.example.myiotwatchlist.api.TopicAssignRequest
import com.example.myiotwatchlist.api.TopicAssignResponse
import com.example.myiotwatchlist.api.TopicListResponse
import com.example.myiotwatchlist.api.TopicMessageResponse
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Keeps two cached lists, devices and topics, for the association dialog, plus the row list
 * topicsWithMessages. Rows change only on the main thread: either in Retrofit enqueue callbacks,
 * which Retrofit delivers on the main thread on Android, or inside withContext(Dispatchers.Main).
 * Each change is followed by updateTopicListUI.
 */
class MyObjectsList : AppCompatActivity() {

    /**
     * Built over topicsWithMessages itself rather than a copy, so changing that list and then
     * calling notifyDataSetChanged is what refreshes the rows.
     */
    private lateinit var adapter: IoTListAdapter
    /**
     * Assigned in onCreate before any request is made; using it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var apiService: ApiService
    private lateinit var floatingActionButton: FloatingActionButton
    private lateinit var recyclerView: RecyclerView
    /**
     * Replaced as a whole by each successful loadDevices and left unchanged on errors. While it is
     * empty, the association dialog refuses to open.
     */
    private var availableDevices: List<DeviceListResponse> = emptyList()
    /**
     * Filled by loadTopicsWithLastMessages, with each entry pairing a full topic path with the
     * last "/"-separated segment of that path. It is left unchanged when the topic request fails.
     */
    private var availableTopics: List<TopicListResponse> = emptyList()
    // The bulk fetch under way; a new one, or the screen's end, cancels it.
    private var fetchJob: Job? = null

    // Lista global de topics con datos (único almacén)
    var topicsWithMessages: MutableList<IoTListAdapter.TopicWithLastMessage> = mutableListOf()

    // 1 = Query Parameter, 2 = Query Map, 3 = POST
    val selectedApproach = 1

    /**
     * Order matters here: apiService and the adapter must exist before loadTopicsWithLastMessages
     * runs, because its callbacks use both the service and updateTopicListUI, which calls
     * adapter.notifyDataSetChanged.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_my_objects_list)

        Log.d("APP_START", "=== INICIANDO APP - Enfoque $selectedApproach ===")

        // With edge-to-edge on, content draws behind the system bars, so the root view is padded
        // by the bar insets. The insets are returned unchanged so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        apiService = createApiService(this)

        recyclerView = findViewById(R.id.TheList)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The click callback receives the row's topic name and opens the viewer screen for that
        // topic.
        adapter = IoTListAdapter(topicsWithMessages) { selectedTopic -> openTopicViewer(selectedTopic) }
        recyclerView.adapter = adapter

        floatingActionButton = findViewById(R.id.floatingActionButton)
        // loadDevices and loadTopics only enqueue requests, so the menu opens at once and the
        // association dialog works from the lists cached before this tap. loadTopics also clears
        // and rebuilds every row.
        floatingActionButton.setOnClickListener {
            loadDevices()
            loadTopics()
            showActionSelectionDialog()
        }

        // First fill of the list; until its first response arrives the RecyclerView shows no rows.
        loadTopicsWithLastMessages()
    }

    /**
     * Refreshes availableDevices. A null body counts as an empty list, and an HTTP error or
     * network failure is only logged, leaving the previous list in place.
     */
    private fun loadDevices() {
        val sharedPref = getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
        // With no stored token the method returns before any request, so the cached list keeps its
        // old contents.
        val token = sharedPref.getString("jwtToken", null) ?: return
        val authHeader = "Bearer $token"

        apiService.getDevices(authHeader).enqueue(object : Callback<List<DeviceListResponse>> {
            override fun onResponse(call: Call<List<DeviceListResponse>>, response: Response<List<DeviceListResponse>>) {
                if (response.isSuccessful) {
                    availableDevices = response.body() ?: emptyList()
                    Log.d("LOAD", "Dispositivos: ${availableDevices.size}")
                } else {
                    Log.e("LOAD", "Error dispositivos: ${response.code()}")
                }
            }
            override fun onFailure(call: Call<List<DeviceListResponse>>, t: Throwable) {
                Log.e("LOAD", "Fallo dispositivos: ${t.message}")
            }
        })
    }

    /**
     * Fetches the topic paths as plain strings and derives availableTopics from them. A non-empty
     * result starts the per-topic message fetch; an empty one clears the rows.
     */
    private fun loadTopicsWithLastMessages() {
        val sharedPref = getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
        val token = sharedPref.getString("jwtToken", null) ?: return
        val authHeader = "Bearer $token"

        Log.d("LOAD", "Cargando topics...")

        apiService.getTopics(authHeader).enqueue(object : Callback<List<String>> {
            override fun onResponse(call: Call<List<String>>, response: Response<List<String>>) {
                if (response.isSuccessful) {
                    val fullTopicList = response.body() ?: emptyList()
                    Log.d("LOAD", "Topics recibidos: $fullTopicList")

                    // For example, "user/abc/temperatura" splits into ["user","abc","temperatura"]
                    // and pairs with "temperatura". Kotlin's split always returns at least one
                    // element, so every path yields an entry; a path without "/" pairs with
                    // itself.
                    availableTopics = fullTopicList.mapNotNull { fullTopic ->
                        fullTopic.split("/").lastOrNull()?.let {
                            TopicListResponse(fullTopic, it)
                        }
                    }

                    if (availableTopics.isNotEmpty()) {
                        fetchLastMessagesForTopics(availableTopics, authHeader)
                    } else {
                        topicsWithMessages.clear()
                        updateTopicListUI()
                        Toast.makeText(this@MyObjectsList, "No hay topics asignados.", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // On an HTTP error or failure, availableTopics and the rows keep their
                    // previous contents and are only redrawn.
                    Log.e("LOAD", "Error topics: ${response.code()}")
                    updateTopicListUI()
                }
            }
            override fun onFailure(call: Call<List<String>>, t: Throwable) {
                Log.e("LOAD", "Fallo topics: ${t.message}")
                updateTopicListUI()
            }
        })
    }

    /**
     * Runs the requests on Dispatchers.IO with blocking execute(), one topic after another, so
     * rows arrive in the order of topics and each arrival re-sorts the whole list. Every list
     * change is moved to the main thread, the only thread where the adapter reads the list.
     */
    private fun fetchLastMessagesForTopics(
        topics: List<TopicListResponse>,
        authHeader: String
    ) {
        // The list is emptied before any response arrives, so rows reappear one by one as each
        // topic's request completes. An earlier fetch still under way adds no more rows.
        fetchJob?.cancel()
        topicsWithMessages.clear()

        Log.d("FETCH", "Obteniendo mensajes para ${topics.size} topics (Enfoque $selectedApproach)")

        // With nothing to fetch, the just-cleared list is drawn at once and no coroutine is
        // started.
        if (topics.isEmpty()) {
            updateTopicListUI()
            return
        }

        // This scope is not tied to the activity's lifecycle, so the job is kept in fetchJob for
        // onDestroy and the next bulk fetch to cancel. A cancelled job stops at its next
        // withContext, before touching the list.
        fetchJob = CoroutineScope(Dispatchers.IO).launch {
            topics.forEachIndexed { index, topic ->
                try {
                    Log.d("FETCH", "[${index + 1}/${topics.size}] Consultando ${topic.topicName}")

                    // selectedApproach is 1, so the query-parameter call is taken. The other
                    // branches send the same topic name either as a "topic_name" entry in a query
                    // map or in a JSON body.
                    val response = when (selectedApproach) {
                        1 -> {
                            // Enfoque 1: Query Parameter
                            apiService.getLastMessageWithQuery(authHeader, topic.topicName).execute()
                        }
                        2 -> {
                            // Enfoque 2: Query Map
                            val params = HashMap<String, String>()
                            params["topic_name"] = topic.topicName
                            apiService.getLastMessageWithQueryMap(authHeader, params).execute()
                        }
                        3 -> {
                            // Enfoque 3: POST con body JSON
                            apiService.getLastMessageWithPost(authHeader, LastMessageRequest(topic.topicName)).execute()
                        }
                        else -> {
                            // Default: usar Query Parameter
                            apiService.getLastMessageWithQuery(authHeader, topic.topicName).execute()
                        }
                    }

                    withContext(Dispatchers.Main) {
                        // A row that the single-topic fetch added after the clear is replaced, not
                        // duplicated.
                        topicsWithMessages.removeAll { it.topicName == topic.topicName }
                        // A successful response with a null body adds no row, so that topic stays
                        // missing from the list until a later fetch.
                        if (response.isSuccessful) {
                            val lastMessage = response.body()
                            if (lastMessage != null) {
                                topicsWithMessages.add(
                                    IoTListAdapter.TopicWithLastMessage(
                                        topicName = topic.topicName,
                                        lastMessage = lastMessage.message,
                                        timestamp = lastMessage.timestamp
                                    )
                                )
                                Log.d("FETCH", "✓ ${topic.topicName}: ${lastMessage.message}")
                            }
                        } else {
                            // An HTTP error still gets a row, with a status label as its text and
                            // no timestamp. For example, a 404 shows "Sin datos" and a 500 shows
                            // "Error 500".
                            val errorMsg = when (response.code()) {
                                401 -> "No autorizado"
                                404 -> "Sin datos"
                                else -> "Error ${response.code()}"
                            }

                            topicsWithMessages.add(
                                IoTListAdapter.TopicWithLastMessage(
                                    topicName = topic.topicName,
                                    lastMessage = errorMsg,
                                    timestamp = null
                                )
                            )
                            Log.d("FETCH", "✗ ${topic.topicName}: ${response.code()}")
                        }

                        // Called once per topic, so n topics cause n sorts and n full redraws as
                        // rows fill in.
                        updateTopicListUI()
                    }

                } catch (e: Exception) {
                    // An exception from execute(), such as an IOException after the 30-second
                    // timeout, or from reading the body turns into an "Error de conexión" row. The
                    // loop then continues with the next topic.
                    withContext(Dispatchers.Main) {
                        Log.e("FETCH", "Excepción ${topic.topicName}: ${e.message}")
                        topicsWithMessages.removeAll { it.topicName == topic.topicName }

                        topicsWithMessages.add(
                            IoTListAdapter.TopicWithLastMessage(
                                topicName = topic.topicName,
                                lastMessage = "Error de conexión",
                                timestamp = null
                            )
                        )

                        updateTopicListUI()
                    }
                }
            }
        }
    }

    /**
     * Cancelling first stops any later main-thread block from changing the rows or notifying the
     * adapter of a destroyed activity.
     */
    override fun onDestroy() {
        fetchJob?.cancel()
        super.onDestroy()
    }

    /**
     * Must run on the main thread. sortBy is stable and compares names case-sensitively, so
     * ["temp","Hum","hum"] becomes ["Hum","hum","temp"]. notifyDataSetChanged then redraws every
     * row, because the position changes are not tracked.
     */
    fun updateTopicListUI() {
        // Ordena alfabéticamente si hay más de un elemento
        if (topicsWithMessages.size > 1) {
            topicsWithMessages.sortBy { it.topicName }
        }
        adapter.notifyDataSetChanged()
        Log.d("UI", "UI actualizada: ${topicsWithMessages.size} items")
    }

    /**
     * Passes the chosen topic name to MyObjectViewer under the extra key "topicName".
     */
    private fun openTopicViewer(topic: String) {
        val intent = Intent(this, MyObjectViewer::class.java).apply {
            putExtra("topicName", topic)
        }
        startActivity(intent)
    }

    /**
     * The index passed to the click handler follows the order of options, so reordering that array
     * also requires changing the when branches.
     */
    private fun showActionSelectionDialog() {
        val options = arrayOf("Crear dispositivo", "Crear topic", "Asociar dispositivo con topic")
        MaterialAlertDialogBuilder(this)
            .setTitle("Seleccione una acción")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> showCreateDeviceDialog()
                    1 -> showCreateTopicDialog()
                    2 -> showAssignTopicDialog()
                }
            }
            .show()
    }

    /**
     * Builds two spinners from snapshots of the cached device and topic lists. On confirm it sends
     * the selected pair to assignTopic. With either list empty it shows a toast and returns.
     */
    private fun showAssignTopicDialog() {
        if (availableDevices.isEmpty() || availableTopics.isEmpty()) {
            Toast.makeText(this, "Debe tener al menos un dispositivo y un topic creados.", Toast.LENGTH_LONG).show()
            return
        }

        // A reload that ends while the dialog is open replaces the lists; the spinners index these.
        val devices = availableDevices
        val topics = availableTopics

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(50, 20, 50, 0)

        val deviceIdTextView = TextView(this)
        deviceIdTextView.text = "ID del dispositivo seleccionado:"
        deviceIdTextView.setPadding(0, 10, 0, 10)
        deviceIdTextView.textSize = 14f

        val fullDeviceIdTextView = TextView(this)
        fullDeviceIdTextView.text = ""
        fullDeviceIdTextView.setPadding(0, 0, 0, 20)
        fullDeviceIdTextView.textSize = 12f
        fullDeviceIdTextView.setTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_dark))

        val deviceSpinner = Spinner(this)
        // The label shows only the first five characters of the ID, for example "Sensor (ID:
        // a1b2c...)"; an ID shorter than five characters is shown whole. The full ID appears in
        // fullDeviceIdTextView instead.
        val deviceNames = devices.map { "${it.name} (ID: ${it.deviceId.take(5)}...)" }.toTypedArray()
        deviceSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, deviceNames)

        val topicSpinner = Spinner(this)
        val topicNames = topics.map { it.topicName }.toTypedArray()
        topicSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, topicNames)

        deviceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Spinner positions map one-to-one onto devices because deviceNames was
                // built from that list in the same order.
                val selectedDeviceId = devices[position].deviceId
                fullDeviceIdTextView.text = "ID completo: $selectedDeviceId"
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                fullDeviceIdTextView.text = ""
            }
        }

        // The spinner starts at position 0, so the first device's full ID is shown before any
        // selection event arrives. The guard above already ensures the list is non-empty.
        if (devices.isNotEmpty()) {
            fullDeviceIdTextView.text = "ID completo: ${devices[0].deviceId}"
        }

        layout.addView(deviceIdTextView)
        layout.addView(fullDeviceIdTextView)
        layout.addView(deviceSpinner)
        layout.addView(topicSpinner)

        MaterialAlertDialogBuilder(this)
            .setTitle("Asociar Dispositivo con Topic")
            .setView(layout)
            .setPositiveButton("Asociar") { _, _ ->
                val selectedDeviceIndex = deviceSpinner.selectedItemPosition
                val selectedTopicIndex = topicSpinner.selectedItemPosition
                val deviceId = devices[selectedDeviceIndex].deviceId
                val topicName = topics[selectedTopicIndex].topicName
                assignTopic(deviceId, topicName)
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Sends the device ID and topic name to the server. On success it shows the topic returned in
     * the response body and reloads the device list; the topic rows are not refetched. A 400, 401
     * or 404 gets its own message, and any other code shows its number.
     */
    private fun assignTopic(deviceId: String, topicName: String) {
        val sharedPref = getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
        val token = sharedPref.getString("jwtToken", null) ?: return
        val authHeader = "Bearer $token"
        val assignRequest = TopicAssignRequest(deviceId, topicName)

        apiService.assignTopic(authHeader, assignRequest).enqueue(object : Callback<TopicAssignResponse> {
            override fun onResponse(call: Call<TopicAssignResponse>, response: Response<TopicAssignResponse>) {
                if (response.isSuccessful) {
                    val fullTopic = response.body()?.topic ?: "Topic desconocido"
                    Toast.makeText(this@MyObjectsList, "Topic '$fullTopic' asociado con éxito.", Toast.LENGTH_LONG).show()
                    loadDevices()
                } else {
                    val errorMessage = when (response.code()) {
                        400 -> "Error 400: El topic ya está asignado o datos inválidos."
                        401 -> "Error 401: Sesión expirada."
                        404 -> "Error 404: Dispositivo o Topic no encontrado."
                        else -> "Error desconocido: ${response.code()}"
                    }
                    Toast.makeText(this@MyObjectsList, errorMessage, Toast.LENGTH_LONG).show()
                }
            }
            override fun onFailure(call: Call<TopicAssignResponse>, t: Throwable) {
                Toast.makeText(this@MyObjectsList, "🔴 Error de conexión: ${t.message}", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * The name is trimmed but the password is used exactly as typed, and both must be non-empty.
     * The dialog closes on "Crear" either way, so invalid input only produces a toast.
     */
    private fun showCreateDeviceDialog() {
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(50, 20, 50, 0)

        val nameInput = EditText(this)
        nameInput.hint = "Nombre del dispositivo"
        val passwordInput = EditText(this)
        passwordInput.hint = "Contraseña"

        layout.addView(nameInput)
        layout.addView(passwordInput)

        MaterialAlertDialogBuilder(this)
            .setTitle("Crear Dispositivo")
            .setView(layout)
            .setPositiveButton("Crear") { _, _ ->
                val name = nameInput.text.toString().trim()
                val password = passwordInput.text.toString()
                if (name.isNotEmpty() && password.isNotEmpty()) {
                    createDevice(name, password)
                } else {
                    Toast.makeText(this, "Nombre y contraseña son obligatorios", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Registers a device with the given name and password. The server's message is shown if
     * present, otherwise a default success text. A 400 or 401 gets a specific message.
     */
    private fun createDevice(name: String, password: String) {
        val sharedPref = getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
        val token = sharedPref.getString("jwtToken", null) ?: return
        val authHeader = "Bearer $token"
        val deviceRequest = DeviceRegisterRequest(name, password)

        apiService.addDevice(authHeader, deviceRequest).enqueue(object : Callback<DeviceRegisterResponse> {
            override fun onResponse(call: Call<DeviceRegisterResponse>, response: Response<DeviceRegisterResponse>) {
                if (response.isSuccessful) {
                    val message = response.body()?.message ?: "Dispositivo creado con éxito."
                    Toast.makeText(this@MyObjectsList, message, Toast.LENGTH_LONG).show()
                    // Reloading puts the new device into availableDevices, so it can be chosen in
                    // the association dialog.
                    loadDevices()
                } else {
                    val errorMessage = when (response.code()) {
                        400 -> "Error al crear dispositivo: Nombre en uso o datos inválidos."
                        401 -> "Error de autenticación: Sesión expirada."
                        else -> "Error desconocido: ${response.code()}"
                    }
                    Toast.makeText(this@MyObjectsList, errorMessage, Toast.LENGTH_LONG).show()
                }
            }
            override fun onFailure(call: Call<DeviceRegisterResponse>, t: Throwable) {
                Toast.makeText(this@MyObjectsList, "🔴 Error de conexión: ${t.message}", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * The topic name is trimmed and must be non-empty; blank input only shows a toast after the
     * dialog closes.
     */
    private fun showCreateTopicDialog() {
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(50, 20, 50, 0)

        val nameInput = EditText(this)
        nameInput.hint = "Nombre del Topic (ej: temperatura)"
        layout.addView(nameInput)

        MaterialAlertDialogBuilder(this)
            .setTitle("Crear Topic")
            .setView(layout)
            .setPositiveButton("Crear") { _, _ ->
                val topicName = nameInput.text.toString().trim()
                if (topicName.isNotEmpty()) {
                    createTopic(topicName)
                } else {
                    Toast.makeText(this, "El nombre del Topic es obligatorio", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * On success two independent requests start. The single-topic fetch can add the new topic's
     * row before the full reload lists it. The full reload rebuilds availableTopics, so the topic
     * becomes selectable for association, and it refetches every row.
     */
    private fun createTopic(topicName: String) {
        val sharedPref = getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
        val token = sharedPref.getString("jwtToken", null) ?: return
        val authHeader = "Bearer $token"
        val topicRequest = TopicAddRequest(topicName)

        apiService.addTopic(authHeader, topicRequest).enqueue(object : Callback<TopicAddResponse> {
            override fun onResponse(call: Call<TopicAddResponse>, response: Response<TopicAddResponse>) {
                if (response.isSuccessful) {
                    val message = response.body()?.message ?: "Topic creado con éxito."
                    Toast.makeText(this@MyObjectsList, message, Toast.LENGTH_LONG).show()
                    fetchLastMessageForSingleTopic(topicName)
                    loadTopics()
                } else {
                    val errorMessage = when (response.code()) {
                        400 -> "Error al crear topic: El topic ya existe o nombre inválido."
                        401 -> "Error de autenticación: Sesión expirada."
                        else -> "Error desconocido: ${response.code()}"
                    }
                    Toast.makeText(this@MyObjectsList, errorMessage, Toast.LENGTH_LONG).show()
                }
            }
            override fun onFailure(call: Call<TopicAddResponse>, t: Throwable) {
                Toast.makeText(this@MyObjectsList, "🔴 Error de conexión: ${t.message}", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Picks the request with the same selectedApproach branches as the bulk fetch, but enqueues it
     * instead of blocking. A network failure is only logged and adds no row.
     */
    private fun fetchLastMessageForSingleTopic(topicName: String) {
        val sharedPref = getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
        val token = sharedPref.getString("jwtToken", null) ?: return
        val authHeader = "Bearer $token"

        Log.d("UPDATE", "Actualizando: $topicName (Enfoque $selectedApproach)")

        val call = when (selectedApproach) {
            1 -> apiService.getLastMessageWithQuery(authHeader, topicName)
            2 -> {
                val params = hashMapOf("topic_name" to topicName)
                apiService.getLastMessageWithQueryMap(authHeader, params)
            }
            3 -> apiService.getLastMessageWithPost(authHeader, LastMessageRequest(topicName))
            else -> apiService.getLastMessageWithQuery(authHeader, topicName)
        }

        call.enqueue(object : Callback<TopicMessageResponse> {
            override fun onResponse(call: Call<TopicMessageResponse>, response: Response<TopicMessageResponse>) {
                handleSingleTopicResponse(response, topicName)
            }
            override fun onFailure(call: Call<TopicMessageResponse>, t: Throwable) {
                Log.e("UPDATE", "Fallo: ${t.message}")
            }
        })
    }

    /**
     * Looks up the topic's row first. An HTTP error keeps an existing row untouched, or adds a
     * "Sin datos" row with no timestamp if there is none. A success replaces the row in place or
     * appends a new one, and the following sort puts it in name order. A null body on success
     * returns without any change or redraw.
     */
    private fun handleSingleTopicResponse(response: Response<TopicMessageResponse>, topicName: String) {
        // BUSCAR EN LA LISTA GLOBAL
        val index = topicsWithMessages.indexOfFirst { it.topicName == topicName }

        if (!response.isSuccessful) {
            // Si ya existe, mantenerlo (no crear duplicado)
            if (index == -1) {
                topicsWithMessages.add(
                    IoTListAdapter.TopicWithLastMessage(topicName, "Sin datos", null)
                )
            }
            updateTopicListUI()
            Log.d("UPDATE", "✗ Error al obtener mensaje para $topicName: ${response.code()}")
            return
        }

        val lastMessage = response.body() ?: return
        val newTopicData = IoTListAdapter.TopicWithLastMessage(
            topicName = topicName,
            lastMessage = lastMessage.message,
            timestamp = lastMessage.timestamp
        )

        // Si existe, reemplazar
        if (index != -1) {
            topicsWithMessages[index] = newTopicData
        } else {
            // Si no existe, agregar (por ejemplo, topic recién creado)
            topicsWithMessages.add(newTopicData)
        }

        updateTopicListUI()
        Log.d("UPDATE", "✓ Actualizado: $topicName")
    }

    /**
     * Reloads the topic paths and then every topic's last message, so each call clears and
     * rebuilds all rows.
     */
    private fun loadTopics() {
        loadTopicsWithLastMessages()
    }

    /**
     * Shared by every screen so that each one builds an identically configured client.
     */
    companion object {
        private const val BASE_URL = "https://iot-api.example/"

        // Every screen builds its ApiService here.
        fun createApiService(context: Context): ApiService {
            // Level.BODY logs full request and response bodies; the Authorization header value is
            // replaced in those logs.
            val loggingInterceptor = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BODY
                // El token JWT no debe aparecer en los logs
                redactHeader("Authorization")
            }
            // Each phase (connect, read, write) has its own 30-second limit. A call that exceeds
            // one of them fails with an exception, which the bulk fetch turns into an "Error de
            // conexión" row.
            val client = OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()

            // Retrofit requires a base URL ending in "/", which BASE_URL satisfies; the "baseUrl" setting
            // in MyAppPrefs, when present, points the app at another server (the stand-in of stubs/).
            val retrofit = Retrofit.Builder()
                .baseUrl(context.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE).getString("baseUrl", BASE_URL)!!)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()

            // Retrofit returns an implementation of the ApiService interface whose methods each
            // produce a Call, run either with execute() or enqueue().
            return retrofit.create(ApiService::class.java)
        }
    }
}
