package com.example.mylinkspaste

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayInputStream
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver
import org.xbill.DNS.TXTRecord
import org.xbill.DNS.Type

private const val TAG = "XYZ123" // Logging-Tag
private const val MAX_HISTORY_ITEMS = 10 // Maximale Anzahl der gespeicherten Historieneinträge
private const val SCHEME = "mylinkspaste"
private const val DOMAIN_SUFFIX = "linkhost.example"

/**
 * Logging wrapper whose calls do nothing while ENABLED is false; when enabled, only a masked form
 * of each message reaches Logcat under TAG.
 */
private object L {
    private const val ENABLED = false

    // Einfache Verschleierung
    private fun obfuscate(text: String): String {
        // Keeps only the first and last characters, so "Consultando dominio" would be logged as
        // "C***o"; texts of three characters or fewer become "***" alone.
        if (text.length <= 3) return "***"
        return "${text.take(1)}***${text.takeLast(1)}"
    }

    fun d(msg: String) {
        if (ENABLED) Log.d(TAG, obfuscate(msg))
    }

    /**
     * The exception goes to Log.e unchanged with its stack trace; only the message text is masked.
     */
    fun e(msg: String, e: Exception? = null) {
        if (ENABLED) Log.e(TAG, obfuscate(msg), e)
    }
}

/**
 * Delegating to MainScope makes launch run on the main thread, so coroutine code can touch views
 * directly and switches to Dispatchers.IO only for the DNS lookup.
 */
class MainActivity : Activity(), CoroutineScope by MainScope() {
    
    // Vistas
    private lateinit var entradaCodigo: EditText
    private lateinit var botonBuscar: Button
    private lateinit var contenedorResultados: LinearLayout
    private lateinit var progressBar: ProgressBar
    
    // Datos
    private val preferenciasCompartidas by lazy { 
        getSharedPreferences("StreamsPrefs", MODE_PRIVATE) 
    }
    /**
     * Codes already queried during the current search. buscarStreams clears it, and
     * obtenerDatosRecursivo checks and adds to it, so category references that point back to an
     * earlier code stop instead of recursing forever.
     */
    private val referenciasVisitadas = mutableSetOf<String>()
    
    // Clases de datos
    data class ElementoStream(
        @SerializedName("name") val name: String,
        @SerializedName("url") val url: String? = null,
        @SerializedName("type") val type: String? = null,
        @SerializedName("ref") val ref: String? = null,
        @SerializedName("subLinks") val subLinks: List<ElementoStream>? = null,
        @Transient var expandido: Boolean? = false,
        @Transient var expandible: Boolean? = false
    )
    
    /**
     * One persisted history row. guardarEnHistorial matches on codigo to avoid duplicates; an
     * empty nombre makes the row show the code instead, and favorito rows are listed first.
     */
    data class HistorialItem(
        var codigo: String,
        var nombre: String = "",
        var favorito: Boolean = false
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Views must be bound before cargarHistorial and procesarDeepLink below, since both write
        // into entradaCodigo or contenedorResultados.
        setContentView(R.layout.activity_main)
        
        // Inicializar vistas
        entradaCodigo = findViewById(R.id.entradaCodigoDns)
        botonBuscar = findViewById(R.id.botonBuscar)
        contenedorResultados = findViewById(R.id.contenedorResultados)
        progressBar = findViewById(R.id.progressBar)
        
        // Configurar listeners
        botonBuscar.setOnClickListener {
            // Surrounding whitespace is trimmed, so an input of only spaces counts as empty and
            // shows the toast instead of searching.
            val codigo = entradaCodigo.text.toString().trim()
            if (codigo.isNotEmpty()) {
                buscarStreams(codigo)
            } else {
                Toast.makeText(this, "Introduce un código", Toast.LENGTH_SHORT).show()
            }
        }
        
        // Configurar acción de búsqueda al presionar Enter
        entradaCodigo.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Reuses the button's listener so the keyboard path gets the same trimming and
                // empty check. Returning true consumes the action; false lets other IME actions
                // keep their default handling.
                botonBuscar.performClick()
                true
            } else {
                false
            }
        }
        
        // Cargar historial y manejar deep links
        cargarHistorial()
        // The launching intent is handled here and later ones in onNewIntent, so a deep link works
        // whether or not the activity was already running.
        procesarDeepLink(intent)
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        procesarDeepLink(intent)
    }
    
    private fun procesarDeepLink(intent: Intent) {
        intent.data?.let { uri ->
            if (uri.scheme == "mylinkspaste") {
                val codigo = uri.host ?: ""
                if (codigo.isNotEmpty()) {
                    entradaCodigo.setText(codigo)
                    buscarStreams(codigo)
                }
            }
        }
    }
    
    // Función para realizar consulta DNS
    private suspend fun consultarDatos(dominio: String): List<String> {
        // The lookup blocks, so it runs on the IO dispatcher, and the calling main-thread
        // coroutine resumes with the result.
        return withContext(Dispatchers.IO) {
            try {
                L.d("Consultando dominio")
                
                // Queries go to the resolver named by the system property dns.server (8.8.8.8 when
                // unset) rather than the device's DNS, with a 5-second timeout.
                val resolver = SimpleResolver(System.getProperty("dns.server", "8.8.8.8")).apply { setTimeout(5) }
                val lookup = Lookup(dominio, Type.TXT).apply { setResolver(resolver) }
                // run returns null when the lookup fails or finds nothing; both that case and an
                // empty array take the else branch.
                val records = lookup.run()
                
                if (records != null && records.isNotEmpty()) {
                    // A TXT record may carry several character-strings; they are joined without
                    // separators into one string per record. Records that have none, or that are
                    // not a TXTRecord, are dropped.
                    records.mapNotNull { record ->
                        (record as? TXTRecord)?.strings?.takeIf { it.isNotEmpty() }?.joinToString("")
                    }
                } else {
                    L.e("No se encontraron registros")
                    throw Exception("No se encontró información")
                }
            } catch (e: Exception) {
                L.e("Error al consultar datos", e)
                throw Exception("Error al consultar datos")
            }
        }
    }
    
    // Función para guardar favorito
    private fun cambiarFavorito(
        item: HistorialItem, 
        context: Context, 
        historial: MutableList<HistorialItem>
    ): (HistorialItem) -> Unit {
        // The returned lambda ignores its argument and acts on the captured item. It mutates the
        // shared historial list, saves the whole list, then rebuilds the history view from
        // storage.
        return { 
            item.favorito = !item.favorito
            guardarHistorialAvanzado(historial)
            cargarHistorial()
        }
    }
    
    // Función para borrar elemento
    private fun borrarElemento(
        historial: MutableList<HistorialItem>, 
        item: HistorialItem, 
        context: Context
    ): (HistorialItem) -> Unit {
        return { 
            // remove uses data-class equality, so it removes the first entry whose codigo, nombre
            // and favorito all match the captured item.
            historial.remove(item)
            guardarHistorialAvanzado(historial)
            cargarHistorial()
        }
    }
    
    // Función para crear elemento de historial
    private fun crearElementoHistorialAvanzado(
        item: HistorialItem,
        onFavorito: (HistorialItem) -> Unit,
        onEditar: (HistorialItem) -> Unit,
        onBorrar: (HistorialItem) -> Unit
    ): View {
        // Inflated with no parent, so the layout width and height declared on the item layout's
        // root are not applied.
        val vista = layoutInflater.inflate(R.layout.item_history, null)
        val nombreTexto = vista.findViewById<TextView>(R.id.textoElementoHistorial)
        val botonFavorito = vista.findViewById<ImageButton>(R.id.btnFavorito)
        val botonEditar = vista.findViewById<ImageButton>(R.id.btnEditar)
        val botonBorrar = vista.findViewById<ImageButton>(R.id.btnBorrar)
        
        nombreTexto.text = if (item.nombre.isNotEmpty()) item.nombre else item.codigo
        botonFavorito.setImageResource(
            if (item.favorito) android.R.drawable.btn_star_big_on 
            else android.R.drawable.btn_star_big_off
        )
        
        botonFavorito.setOnClickListener { onFavorito(item) }
        botonEditar.setOnClickListener { onEditar(item) }
        botonBorrar.setOnClickListener { onBorrar(item) }
        nombreTexto.setOnClickListener { 
            // Tapping the label reruns a full search for that code, which also moves the entry to
            // the top of the history.
            entradaCodigo.setText(item.codigo)
            buscarStreams(item.codigo)
        }
        
        return vista
    }
    
    // Función para cargar historial
    private fun cargarHistorial() {
        val historialJson = preferenciasCompartidas.getString("historial_avanzado", "[]")
        // A missing preference falls back to "[]"; a null result from Gson, such as for empty
        // text, becomes an empty list.
        val historial = Gson().fromJson<MutableList<HistorialItem>>(historialJson, object : TypeToken<MutableList<HistorialItem>>() {}.type) ?: mutableListOf()
        
        // The container is shared with search results, so this wipes any results or error view
        // currently shown.
        contenedorResultados.removeAllViews()
        
        val tituloHistorial = TextView(this).apply {
            text = "Historial"
            textSize = 18f
            setTextColor(Color.parseColor("#2196F3"))
            setPadding(0, 16, 0, 16)
            }
        contenedorResultados.addView(tituloHistorial)
        
        if (historial.isNotEmpty()) {
            // Favorites move to the front while keeping stored order within each group; for
            // example, stored [A, B*, C] is shown as B, A, C. The stored list itself is not
            // reordered.
            val elementosOrdenados = historial.filter { it.favorito } + historial.filter { !it.favorito }
            
            // Every row's callbacks share this one historial list, so a change from any row is
            // saved together with all other rows, in stored order.
            elementosOrdenados.forEach { item ->
                val vistaItem = crearElementoHistorialAvanzado(
                    item = item,
                    onFavorito = cambiarFavorito(item, this, historial),
                    onEditar = { mostrarDialogoEditarNombre(item, historial) },
                    onBorrar = borrarElemento(historial, item, this)
                )
                contenedorResultados.addView(vistaItem)
                
                val separador = View(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 
                        1
                    )
                    setBackgroundColor(Color.LTGRAY)
                }
                contenedorResultados.addView(separador)
            }
        } else {
            val mensajeVacio = TextView(this).apply {
                text = "No hay historial. Introduce un código para empezar."
                textSize = 16f
                setPadding(16, 32, 16, 32)
                gravity = android.view.Gravity.CENTER
            }
            contenedorResultados.addView(mensajeVacio)
        }
    }
    
    // Función para guardar historial avanzado
    private fun guardarHistorialAvanzado(historial: List<HistorialItem>) {
        val jsonString = Gson().toJson(historial)
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // the cargarHistorial call that follows reads the new value.
        preferenciasCompartidas.edit().putString("historial_avanzado", jsonString).apply()
    }
    
    // Función para guardar en historial
    private fun guardarEnHistorial(codigo: String) {
        val historialJson = preferenciasCompartidas.getString("historial_avanzado", "[]")
        // Reads the list fresh from preferences rather than from any view, so changes saved by row
        // callbacks are kept.
        val historial = Gson().fromJson<MutableList<HistorialItem>>(historialJson, object : TypeToken<MutableList<HistorialItem>>() {}.type) ?: mutableListOf()
        
        val elementoExistente = historial.find { it.codigo == codigo }
        if (elementoExistente == null) {
            // New codes go to the front. When this pushes the list past MAX_HISTORY_ITEMS, the
            // entry at the end is dropped, favorite or not; for example, an 11th code evicts
            // whatever sits at index 10.
            historial.add(0, HistorialItem(codigo))
            if (historial.size > MAX_HISTORY_ITEMS) {
                historial.removeAt(historial.size - 1)
            }
        } else {
            // An existing code is moved to the front as the same object, keeping its name and
            // favorite flag.
            historial.remove(elementoExistente)
            historial.add(0, elementoExistente)
        }
        guardarHistorialAvanzado(historial)
    }
    
    // Función para editar nombre
    private fun mostrarDialogoEditarNombre(item: HistorialItem, historial: MutableList<HistorialItem>) {
        val dialogo = AlertDialog.Builder(this)
        dialogo.setTitle("Editar nombre")
        
        val entradaTexto = EditText(this)
        entradaTexto.setText(item.nombre)
        dialogo.setView(entradaTexto)
        
        dialogo.setPositiveButton("Guardar") { _, _ ->
            item.nombre = entradaTexto.text.toString()
            guardarHistorialAvanzado(historial)
            cargarHistorial()
        }
        
        dialogo.setNegativeButton("Cancelar", null)
        dialogo.show()
    }
    
    // Buscar streams
    private fun buscarStreams(codigo: String) {
        // Cleared for each search so that codes visited in a previous search can be fetched again.
        referenciasVisitadas.clear()
        progressBar.visibility = View.VISIBLE
        contenedorResultados.removeAllViews()
        
        val vistaCarga = TextView(this).apply {
            text = "Cargando..."
            gravity = android.view.Gravity.CENTER
            textSize = 16f
            setPadding(16, 32, 16, 32)
        }
        contenedorResultados.addView(vistaCarga)
        
        // History is saved before the fetch, so the code is kept even if the search fails.
        guardarEnHistorial(codigo)
        
        launch {
            try {
                val todosLosStreams = mutableListOf<ElementoStream>()
                // Results are collected in one list shared through the whole recursion, in the
                // order that entries and referenced categories are met.
                obtenerDatosRecursivo(codigo, todosLosStreams, referenciasVisitadas)
                
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    // mostrarResultados clears the container first, so the results replace the
                    // "Cargando..." placeholder.
                    mostrarResultados(todosLosStreams, codigo)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    contenedorResultados.removeAllViews()
                    
                    val vistaError = TextView(this@MainActivity).apply {
                        text = "Error: No se pudo completar la operación"
                        textSize = 16f
                        setTextColor(Color.RED)
                        setPadding(16, 32, 16, 32)
                    }
                    contenedorResultados.addView(vistaError)
                    
                    val botonVolver = Button(this@MainActivity).apply {
                        text = "Volver al Historial"
                        setOnClickListener {
                            cargarHistorial()
                        }
                    }
                    contenedorResultados.addView(botonVolver)
                }
            }
        }
    }
    
    private suspend fun obtenerDatosRecursivo(
        codigo: String, 
        acumulador: MutableList<ElementoStream>,
        referenciasVisitadas: MutableSet<String>
    ) {
        try {
            // A code already seen in this search returns at once. For example, if A references
            // category B and B references A, each is fetched only once.
            if (referenciasVisitadas.contains(codigo)) return
            referenciasVisitadas.add(codigo)
            
            // The code is used as the leftmost DNS label; for example, abc123 is queried as
            // abc123.directorio.example.
            val dominio = "$codigo.directorio.example"
            val datosCrudos = consultarDatos(dominio)
            if (datosCrudos.isEmpty()) return
            
            // Only the first TXT record's text is decoded; any further records are ignored.
            val elementos = decodificarDatos(datosCrudos[0])
            for (elemento in elementos) {
                val ref = elemento.ref
                // A category with a ref is not shown itself; its referenced entries are fetched
                // and appended inline at this position. A category without a ref falls through and
                // is shown like any other entry.
                if (elemento.type == "category" && ref != null) {
                    obtenerDatosRecursivo(ref, acumulador, referenciasVisitadas)
                } else {
                    // Verificar si tiene subLinks
                    val subLinks = elemento.subLinks
                    // Only top-level entries get this flag, so a sub-link with its own subLinks
                    // stays a plain button that opens its url.
                    if (subLinks != null && subLinks.isNotEmpty()) {
                    // Marcar como elemento expandible
                    elemento.expandible = true
                }
                
                acumulador.add(elemento)
                }
            }
        } catch (e: Exception) {
            L.e("Error obteniendo datos")
            if (acumulador.isEmpty()) throw e
        }
    }
    
    // Función para decodificar datos
    private fun decodificarDatos(registro: String): List<ElementoStream> {
        try {
            // Strips a "text = " prefix and every double quote before decoding. Invalid Base64
            // throws.
            val textoLimpio = registro.replace("text = ", "").replace("\"", "").trim()
            // Base64.DEFAULT tolerates line breaks inside the text.
            val datosComprimidos = Base64.decode(textoLimpio, Base64.DEFAULT)
            
            // Data that is not gzip falls back to the decoded bytes read as a string, so records
            // may hold either gzip-compressed or plain Base64-encoded JSON.
            val contenidoDescomprimido = try {
                val flujoEntrada = ByteArrayInputStream(datosComprimidos)
                GZIPInputStream(flujoEntrada).bufferedReader().readText()
            } catch (e: Exception) {
                String(datosComprimidos)
            }
            
            L.d("Datos procesados")
            val tipoElemento = object : TypeToken<List<ElementoStream>>() {}.type
            // Gson returns null for empty content, which becomes an empty list. JSON that is not
            // an array of objects throws and lands in the catch below.
            val elementos = Gson().fromJson<List<ElementoStream>>(contenidoDescomprimido, tipoElemento) ?: emptyList()
            L.d("Elementos encontrados")
            return elementos
        } catch (e: Exception) {
            L.e("Error al decodificar datos", e)
            // Callers see only this generic message; the cause is not attached.
            throw Exception("Error al decodificar datos")
        }
    }
    
    // Función para crear botones de streams y subenlaces
    private fun crearBotonStream(elemento: ElementoStream, esSubEnlace: Boolean = false): Button {
        val boton = Button(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // backgroundTintList recolors the default button background while keeping its shape.
            backgroundTintList = ColorStateList.valueOf(Color.parseColor("#2196F3"))
            setTextColor(Color.WHITE)
            textSize = 16f
            setPadding(16, 16, 16, 16)
            
            // layoutParams was just assigned, so this cast gets the same object, and setMargins
            // changes the button's actual margins.
            val params = layoutParams as LinearLayout.LayoutParams
            params.setMargins(8, 4, 8, 4)
            
            // Configuración uniforme para todos los botones
            this.isAllCaps = false
            this.gravity = android.view.Gravity.CENTER
            this.ellipsize = android.text.TextUtils.TruncateAt.END
            this.maxLines = 2
        }
        
        // Configurar texto y posición según tipo
        val nombreElemento = elemento.name ?: "Stream sin nombre"
        boton.text = nombreElemento
        
        // Sub-links get a left margin of 32 instead of 8, so they appear indented under their
        // parent.
        if (esSubEnlace) {
            val params = boton.layoutParams as LinearLayout.LayoutParams
            params.setMargins(32, 4, 8, 4) // Margen izquierdo mayor para sublinks
            boton.layoutParams = params
            
            // Colores específicos para sublinks
            boton.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#3F51B5"))
        }
        
        // Añadir indicador visual para elementos expandibles
        if (elemento.expandible == true) {
            // Expandible entries start with ▶, which toggleSubLinks swaps to ▼ while expanded.
            boton.text = "▶ ${elemento.name}"
        }
            
        // Configurar acciones para cada botón
            boton.setOnClickListener {
            // Si es un elemento expandible, alternar sublinks
            if (elemento.expandible == true && !elemento.subLinks.isNullOrEmpty()) {
                // An expandible entry with sub-links only toggles on tap and never opens its own
                // url, even if it has one.
                toggleSubLinks(elemento, boton)
                    return@setOnClickListener
                }
            
            // De lo contrario, abrir la URL
            elemento.url?.let { url ->
                abrirStream(url)
            } ?: Toast.makeText(this, "URL no disponible", Toast.LENGTH_SHORT).show()
        }
        
        // Long press para compartir en teléfonos, no en Android TV
        if ((resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION) {
            // Long press always returns true, consuming the event even when there is nothing to
            // share; only entries with a non-empty url open the share chooser.
            boton.setOnLongClickListener {
                elemento.url?.takeIf { it.isNotEmpty() }?.let {
                    compartirStream(elemento)
                }
                true
            }
        }
        
        return boton
    }
    
    // Función para expandir/colapsar sublinks
    private fun toggleSubLinks(elemento: ElementoStream, botonPadre: Button) {
        // The parent must still be a direct child of the container; if the list was rebuilt since,
        // the parent isn't found and nothing happens.
        val indicePadre = contenedorResultados.indexOfChild(botonPadre)
        if (indicePadre == -1) return
        
        if (elemento.expandido == true) {
            // Colapsar: quitar los sublinks
            var i = indicePadre + 1
            while (i < contenedorResultados.childCount) {
                val vista = contenedorResultados.getChildAt(i)
                if (vista.tag != "sublink_${elemento.name}") break
                contenedorResultados.removeViewAt(i)
            }
            elemento.expandido = false
            botonPadre.text = "▶ ${elemento.name}"
        } else {
            // Expandir: añadir los sublinks
            elemento.subLinks?.forEachIndexed { index, subLink ->
                val botonSubLink = crearBotonStream(subLink, esSubEnlace = true)
                botonSubLink.tag = "sublink_${elemento.name}"
                contenedorResultados.addView(botonSubLink, indicePadre + 1 + index)
            }
            // Expanded state lives on this search's element object, so it lasts until a new search
            // creates fresh entries.
            elemento.expandido = true
            botonPadre.text = "▼ ${elemento.name}"
        }
    }
    
    // Mostrar resultados
    private fun mostrarResultados(datosStream: List<ElementoStream>, codigoActual: String) {
        // Also removes the loading text. The resulting order is title, count or empty message, one
        // button per entry, share button (except on TV), then back button.
        contenedorResultados.removeAllViews()
        
        val tituloResultados = TextView(this).apply {
            text = "Streams Disponibles"
            textSize = 18f
            setTextColor(Color.parseColor("#2196F3"))
            setPadding(0, 16, 0, 16)
        }
        contenedorResultados.addView(tituloResultados)
        
        if (datosStream.isEmpty()) {
            val mensajeVacio = TextView(this).apply {
                text = "No hay streams disponibles"
                textSize = 16f
                setPadding(16, 32, 16, 32)
                gravity = android.view.Gravity.CENTER
            }
            contenedorResultados.addView(mensajeVacio)
        } else {
            // Mostrar mensaje informativo sobre la cantidad de streams encontrados
            val mensajeConteo = TextView(this).apply {
                // The count covers only top-level entries, not their sub-links.
                text = "Se encontraron ${datosStream.size} streams"
                textSize = 14f
                setPadding(16, 8, 16, 16)
                gravity = android.view.Gravity.CENTER
            }
            contenedorResultados.addView(mensajeConteo)
            
            datosStream.forEach { stream ->
                val botonStream = crearBotonStream(stream)
                contenedorResultados.addView(botonStream)
            }
        }
        
        // Botón para compartir el enlace
        val esAndroidTV = (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
        
        // Mostrar botón de compartir solo si no es Android TV
        if (!esAndroidTV) {
            val botonCompartir = Button(this).apply {
                text = "Compartir este enlace"
                backgroundTintList = ColorStateList.valueOf(Color.parseColor("#4CAF50"))
                setTextColor(Color.WHITE)
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                params.setMargins(16, 24, 16, 24)
                layoutParams = params
                setOnClickListener {
                    val codigoLimpio = if (codigoActual.startsWith("acestream://")) {
                        codigoActual.removePrefix("acestream://")
                    } else {
                        codigoActual
                    }
                    
                    val intentCompartir = Intent().apply {
                    action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, codigoLimpio)
                    type = "text/plain"
                }
                    // createChooser makes the system show the app picker every time instead of
                    // reusing a default app.
                    startActivity(Intent.createChooser(intentCompartir, "Compartir vía"))
                }
            }
            contenedorResultados.addView(botonCompartir)
        }
        
        // Botón para volver al historial
        val botonVolver = Button(this).apply {
            text = "Volver al Historial"
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(16, 8, 16, 16)
            layoutParams = params
            setOnClickListener {
                cargarHistorial()
            }
        }
        contenedorResultados.addView(botonVolver)
    }
    
    // Función para abrir un stream
    private fun abrirStream(url: String) {
        try {
            // Uri.parse accepts any string; when no installed app handles the resulting intent,
            // startActivity throws and the toast is shown.
            val intentApertura = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intentApertura)
        } catch (e: Exception) {
            Toast.makeText(this, "No se puede abrir el enlace", Toast.LENGTH_LONG).show()
            }
        }
        
    // Función para compartir un stream
    private fun compartirStream(stream: ElementoStream) {
        val url = stream.url
        if (url != null) {
            val intentCompartir = Intent().apply {
                action = Intent.ACTION_SEND
                // Shared as "name: url". A null url does nothing; the long press only calls this
                // for entries with a non-empty url.
                putExtra(Intent.EXTRA_TEXT, "${stream.name}: $url")
                type = "text/plain"
            }
            startActivity(Intent.createChooser(intentCompartir, "Compartir vía"))
        }
    }
}
