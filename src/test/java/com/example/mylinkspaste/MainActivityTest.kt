/*
 * Robolectric tests that drive MainActivity only through its views and its SharedPreferences. Each
 * test seeds the saved history as Gson JSON before the activity starts, then clicks buttons, list
 * rows and dialogs, and reads back the texts shown in the results container and the history saved
 * to preferences. Searches finish asynchronously, so the helpers keep idling the main looper until
 * the loading row is gone. Shared links, opened links and toasts are checked through Robolectric
 * shadows.
 */
package com.example.mylinkspaste

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.example.mylinkspaste.MainActivity.HistorialItem
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Runs MainActivity as Android starts it; searches ask the dnsmasq stand-in (stubs/dnsmasq.conf). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The getter fetches the preferences again on every access, so each read sees what the
     * activity last committed.
     */
    private val preferencias
        get() = RuntimeEnvironment.getApplication().getSharedPreferences("StreamsPrefs", Context.MODE_PRIVATE)
    /**
     * Container texts after a "demo" search, in display order: the header, the count line, ten
     * streams, the collapsed "Cine" category, the share row and the back row.
     */
    private val resultadosDemo = listOf("Streams Disponibles", "Se encontraron 10 streams", "Canal Uno", "Sin enlace",
        "Fútbol", "Baloncesto", "Tenis", "Ciclismo", "Motor", "Atletismo", "Balonmano", "▶ Cine",
        "Compartir este enlace", "Volver al Historial")
    /**
     * The whole screen shown after a failed search: one error line and the way back.
     */
    private val error = listOf("Error: No se pudo completar la operación", "Volver al Historial")

    /**
     * Each test calls this first, so the activity reads this history in onCreate and no earlier
     * test's history is left behind.
     */
    private fun iniciar(vararg historial: HistorialItem): MainActivity {
        // This uses commit rather than apply so the write is finished before the activity is
        // built. With no arguments it stores an empty JSON array, which is why historial() returns
        // an empty list instead of failing.
        preferencias.edit().putString("historial_avanzado", Gson().toJson(historial)).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun historial() = Gson().fromJson(
        preferencias.getString("historial_avanzado", null), Array<HistorialItem>::class.java).toList()

    private val MainActivity.contenedor get() = findViewById<LinearLayout>(R.id.contenedorResultados)
    private val MainActivity.entrada get() = findViewById<EditText>(R.id.entradaCodigoDns)
    private fun MainActivity.vistas() = (0 until contenedor.childCount).map { contenedor.getChildAt(it) }
    /**
     * For a history row this takes its inner label. For any other TextView it takes the view's own
     * text. It returns null for other views, which textos() then drops.
     */
    private fun texto(v: View) = (v.findViewById<TextView>(R.id.textoElementoHistorial) ?: v as? TextView)?.text?.toString()
    private fun MainActivity.textos() = vistas().mapNotNull(::texto)
    /**
     * This throws if no row shows exactly that text, so a missing row fails the test right here.
     */
    private fun MainActivity.vista(t: String) = vistas().first { texto(it) == t }

    /**
     * Polls every 10 ms for up to 20 seconds. After the time limit it returns whatever is shown,
     * and the assertion that follows reports the failure.
     */
    private fun MainActivity.esperar(): List<String> {
        val fin = System.currentTimeMillis() + 20_000
        while ("Cargando..." in textos() && System.currentTimeMillis() < fin) {
            Thread.sleep(10)
            // Idling the main looper runs the callbacks the search posted back, so the loading row
            // can be replaced.
            shadowOf(Looper.getMainLooper()).idle()
        }
        return textos()
    }

    private fun MainActivity.buscar(codigo: String): List<String> {
        entrada.setText(codigo)
        findViewById<View>(R.id.botonBuscar).performClick()
        return esperar()
    }

    /**
     * Reading nextStartedActivity also removes that intent from the queue, so each call checks
     * exactly one launch. It returns null when nothing was started.
     */
    private fun compartido() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let {
        assertEquals(Intent.ACTION_CHOOSER, it.action)
        // The shared text sits in the Intent wrapped inside the chooser, not in the chooser
        // itself.
        it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
    }

    @Test
    fun inicioMuestraHistorialVacioOGuardado() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(MainActivity::class.java.name, app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
        assertEquals(listOf("Historial", "No hay historial. Introduce un código para empezar."), iniciar().textos())
        val guardado = arrayOf(HistorialItem("a"), HistorialItem("b", "Bee", true), HistorialItem("c"))
        // The favorite "Bee" comes first. The others keep their saved order, and an item with a
        // name shows that name instead of its code.
        assertEquals(listOf("Historial", "Bee", "a", "c"), iniciar(*guardado).textos())
    }

    @Test
    fun codigoEnBlancoNoBusca() {
        val textos = iniciar().buscar("   ")
        assertEquals("Introduce un código", ShadowToast.getTextOfLatestToast())
        assertEquals("Historial", textos[0])
        // A blank code shows a toast only and adds nothing to the saved history.
        assertEquals(emptyList<HistorialItem>(), historial())
    }

    @Test
    fun estrellaMarcaFavoritoYLoAdelanta() {
        val actividad = iniciar(HistorialItem("a"), HistorialItem("b"))
        actividad.vista("b").findViewById<ImageButton>(R.id.btnFavorito).performClick()
        assertEquals(listOf("Historial", "b", "a"), actividad.textos())
        // The saved order stays a, b even though the screen puts the favorite first, so the
        // sorting happens only on display.
        assertEquals(listOf(HistorialItem("a"), HistorialItem("b", favorito = true)), historial())
    }

    @Test
    fun editarGuardaNombreYCancelarNoCambiaNada() {
        val actividad = iniciar(HistorialItem("a"))
        fun editar(nombre: String, boton: Int) {
            // The row is looked up by the text it shows now, because after the first edit it no
            // longer shows "a".
            actividad.vista(actividad.textos()[1]).findViewById<ImageButton>(R.id.btnEditar).performClick()
            val dialogo = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Editar nombre", shadowOf(dialogo).title)
            (shadowOf(dialogo).view as EditText).setText(nombre)
            dialogo.getButton(boton).performClick()
            // This lets the dialog's click handler finish updating the list before the texts are
            // read.
            shadowOf(Looper.getMainLooper()).idle()
        }
        editar("Mi canal", AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("Historial", "Mi canal"), actividad.textos())
        editar("Otro", AlertDialog.BUTTON_NEGATIVE)
        assertEquals(listOf("Historial", "Mi canal"), actividad.textos())
        assertEquals(listOf(HistorialItem("a", "Mi canal")), historial())
    }

    @Test
    fun borrarQuitaLaEntrada() {
        val actividad = iniciar(HistorialItem("a"), HistorialItem("b"))
        actividad.vista("a").findViewById<ImageButton>(R.id.btnBorrar).performClick()
        assertEquals(listOf("Historial", "b"), actividad.textos())
        assertEquals(listOf(HistorialItem("b")), historial())
    }

    @Test
    fun buscarMuestraLosStreamsConCategoriasExpandidas() {
        val actividad = iniciar()
        actividad.entrada.setText("demo")
        actividad.findViewById<View>(R.id.botonBuscar).performClick()
        // Right after the click, before the looper is idled, only the loading row is shown.
        assertEquals(listOf("Cargando..."), actividad.textos())
        assertEquals(View.VISIBLE, actividad.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(resultadosDemo, actividad.esperar())
        assertEquals(View.GONE, actividad.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(listOf(HistorialItem("demo")), historial())

        // The keyboard's search action runs the same search with the text still in the field.
        actividad.entrada.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(resultadosDemo, actividad.esperar())
    }

    @Test
    fun buscarAdelantaElCodigoYGuardaDiezComoMucho() {
        // Ten items, the most allowed, where c5 is a named favorite placed in the middle.
        val diez = (0..9).map { if (it == 5) HistorialItem("c5", "Cinco", true) else HistorialItem("c$it") }
        val actividad = iniciar(*diez.toTypedArray())
        actividad.buscar("c5")
        assertEquals(HistorialItem("c5", "Cinco", true), historial()[0])
        actividad.buscar("nuevo")
        // Searching c5 moves it to the front and keeps its name and flag. Adding "nuevo" pushes c9
        // off the end, so the list stays at ten.
        assertEquals(listOf("nuevo", "c5", "c0", "c1", "c2", "c3", "c4", "c6", "c7", "c8"), historial().map { it.codigo })
    }

    @Test
    fun codigoDesconocidoORegistroRotoMuestraErrorYCiclosTerminan() {
        val actividad = iniciar()
        // An unknown code and a broken record both end on the same error screen.
        assertEquals(error, actividad.buscar("desconocido"))
        assertEquals(error, actividad.buscar("roto"))
        actividad.vista("Volver al Historial").performClick()
        assertEquals("Historial", actividad.textos()[0])
        // The lookup for a code whose records loop back on each other still finishes, and it lists
        // two streams.
        assertEquals(listOf("Streams Disponibles", "Se encontraron 2 streams", "Bucle A", "Bucle B"),
            actividad.buscar("bucle-a").take(4))
    }

    @Test
    fun enlaceAlIniciarYEnlacePosteriorBuscanSuCodigo() {
        val enlace = Intent(Intent.ACTION_VIEW, Uri.parse("mylinkspaste://demo"))
        // The mylinkspaste scheme must resolve through the manifest to MainActivity.
        val destino = RuntimeEnvironment.getApplication().packageManager.resolveActivity(enlace, 0)!!.activityInfo
        assertEquals(MainActivity::class.java.name, destino.name)
        val controlador = Robolectric.buildActivity(MainActivity::class.java, enlace).setup()
        val actividad = controlador.get()
        assertEquals("demo", actividad.entrada.text.toString())
        assertEquals(resultadosDemo, actividad.esperar())
        // A later link goes to the activity that is already running, which fills in the field and
        // searches again.
        controlador.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("mylinkspaste://bucle-b")))
        assertEquals("bucle-b", actividad.entrada.text.toString())
        assertEquals("Bucle B", actividad.esperar()[2])
    }

    @Test
    fun tocarUnaEntradaBuscaSuCodigo() {
        val actividad = iniciar(HistorialItem("bucle-a", "Mis bucles"))
        // Tapping the label searches by the saved code, not by the name shown.
        actividad.vista("Mis bucles").findViewById<View>(R.id.textoElementoHistorial).performClick()
        assertEquals("bucle-a", actividad.entrada.text.toString())
        assertEquals("Bucle A", actividad.esperar()[2])
    }

    @Test
    fun abrirStreamLanzaSuUrlOAvisaSinUrl() {
        val actividad = iniciar()
        actividad.buscar("demo")
        actividad.vista("Canal Uno").performClick()
        val abierto = shadowOf(actividad).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, abierto.action)
        // A stream with a URL opens through ACTION_VIEW with that URL as its data.
        assertEquals("https://streams.example/uno.m3u8", abierto.dataString)
        actividad.vista("Sin enlace").performClick()
        assertEquals("URL no disponible", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(actividad).nextStartedActivity)
    }

    @Test
    fun subenlacesSeDesplieganDebajoYSePliegan() {
        val actividad = iniciar()
        actividad.buscar("demo")
        actividad.vista("▶ Cine").performClick()
        // Indices 10 to 14 start at "Balonmano". The two sub-links are placed right after the
        // opened category, ahead of the share row.
        assertEquals(listOf("Balonmano", "▼ Cine", "Cine HD", "Cine SD", "Compartir este enlace"),
            actividad.textos().subList(10, 15))
        actividad.vista("▼ Cine").performClick()
        // Folding the category restores exactly the list shown before it was opened.
        assertEquals(resultadosDemo, actividad.textos())
    }

    @Test
    fun compartirStreamYCodigo() {
        val actividad = iniciar()
        actividad.buscar("demo")
        actividad.vista("Canal Uno").performLongClick()
        assertEquals("Canal Uno: https://streams.example/uno.m3u8", compartido())
        actividad.vista("Sin enlace").performLongClick()
        // A long press on a stream without a URL starts nothing.
        assertNull(compartido())
        actividad.vista("Compartir este enlace").performClick()
        assertEquals("demo", compartido())
    }

    @Test
    @Config(qualifiers = "television")
    fun enTelevisionNoSeComparte() {
        val actividad = iniciar()
        // With the television qualifier the share row is left out and nothing else changes.
        assertEquals(resultadosDemo - "Compartir este enlace", actividad.buscar("demo"))
        actividad.vista("Canal Uno").performLongClick()
        assertNull(compartido())
    }

    @Test
    fun volverMuestraElHistorial() {
        val actividad = iniciar()
        actividad.buscar("demo")
        actividad.vista("Volver al Historial").performClick()
        // The back row shows the history again, and it now includes the code just searched.
        assertEquals(listOf("Historial", "demo"), actividad.textos())
    }
}
