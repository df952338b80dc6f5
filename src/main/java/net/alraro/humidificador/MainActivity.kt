/*
 * Links a Compose interface to a Bluetooth LE humidifier. Screen actions call methods here that
 * drive Ble, and Ble reports back through the Oyente callbacks. All screen state lives in the
 * Tablero t, which is passed to every composable and written by this class, so the screen shown
 * follows from its fields. Connecting runs in order: permissions, then Bluetooth on, then a scan
 * whose results come through encontrada and busquedaTerminada; conectarCon then opens the chosen
 * device. After conectada the address is saved and the phone's time is sent every ten minutes,
 * while estado and config parse the device's semicolon-separated replies into t.
 */
package net.alraro.humidificador

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.util.Calendar
import java.util.Locale

class MainActivity : ComponentActivity(), Oyente {
    /**
     * Holds only the key "ultima": the address of the last connected device, written in conectada
     * and read when a scan starts.
     */
    private val memoria by lazy { getSharedPreferences("humidificador", Context.MODE_PRIVATE) }
    private val t = Tablero()
    /**
     * Set in onCreate because Ble needs the application context and this activity as its listener;
     * the launcher callbacks only run after that.
     */
    private lateinit var ble: Ble

    private val relojApp = Handler(Looper.getMainLooper())
    /**
     * Sends "H" plus the phone time and reschedules itself every 600000 ms (ten minutes). The
     * chain stops once t.conectada is false, and each path that starts or ends a connection first
     * removes pending posts, so only one chain runs.
     */
    private val mandarHora = object : Runnable {
        override fun run() {
            if (!t.conectada) return
            ordenar("H" + horaDelCelular())
            relojApp.postDelayed(this, 10 * 60_000L)
        }
    }

    /**
     * From Android 12 (S) scanning and connecting need the two Bluetooth permissions; older
     * versions need fine location for BLE scans.
     */
    private val permisos: Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Resumes tocarConectar only when every requested permission was granted; otherwise the reason
     * appears in the start screen's note.
     */
    private val pedirPermisos = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { r -> if (r.values.all { it }) tocarConectar()
    else t.nota = "Sin ese permiso la app no puede buscar el humidificador." }

    /**
     * Retries whenever the adapter is now on, whatever result code the system dialog returned.
     */
    private val pedirBluetooth = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { if (ble.encendido) tocarConectar()
    else t.nota = "Prende el Bluetooth para conectar con el humidificador." }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ble = Ble(applicationContext, this)
        setContent {
            Box(
                Modifier.fillMaxSize().background(noche).safeDrawingPadding(),
                contentAlignment = Alignment.TopStart,
            ) {
                // The start screen shows until a connection sets enPrincipal. A pantalla value of
                // "programas" opens the program list, whose back action resets it to "principal".
                when {
                    !t.enPrincipal -> PantallaInicio(t, ::tocarConectar, ::conectarCon)
                    t.pantalla == "programas" ->
                        PantallaProgramas(t, ::ordenar) { t.pantalla = "principal" }
                    else -> PantallaPrincipal(t, ::ordenar, ::reconectar, ::cambiarAparato)
                }
                // Dialogs drawn over the current screen: a negative index means closed, otherwise
                // it is the program index being edited or deleted.
                if (t.editando >= 0) CuadroPrograma(t, t.editando, ::ordenar)
                if (t.borrando >= 0) CuadroBorrar(t, t.borrando, ::ordenar)
            }
        }
    }

    override fun onDestroy() {
        // Cancels the time chain before closing Ble so no pending post tries to send afterwards.
        relojApp.removeCallbacks(mandarHora)
        ble.cerrar()
        super.onDestroy()
    }

    // --- acciones desde la pantalla ---

    fun tocarConectar() {
        // Each launcher calls back into this method, so the chain restarts from the top after
        // every grant.
        if (permisos.any { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            pedirPermisos.launch(permisos); return
        }
        if (!ble.encendido) {
            pedirBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)); return
        }
        // Clears earlier results and reloads the saved address before scanning, so the start
        // screen gets both fresh.
        t.encontradas.clear()
        t.elegir = false
        t.ultima = memoria.getString("ultima", null)
        t.nota = "Buscando humidificadores…"
        ble.buscar()
    }

    fun conectarCon(aparato: BluetoothDevice, nombre: String) {
        // Set before connecting so that busquedaTerminada, if the scan ends later, leaves the note
        // and the device list alone.
        t.conectando = true
        t.elegir = false
        t.nombre = nombre
        ble.conectar(aparato)
    }

    /**
     * Drops the current link and state, returns to the start screen, then starts a new scan.
     */
    fun cambiarAparato() {
        ble.cerrar()
        t.conectada = false
        t.conectando = false
        t.aviso = ""
        t.avisoReconectar = false
        t.pantalla = "principal"
        t.enPrincipal = false
        tocarConectar()
    }

    fun reconectar() {
        t.aviso = "Reconectando…"
        t.avisoReconectar = false
        // If Ble cannot reconnect (returns false), falls back to the start screen and a fresh
        // scan.
        if (!ble.reconectar()) { t.enPrincipal = false; t.aviso = ""; tocarConectar() }
    }

    fun ordenar(orden: String) { ble.ordenar(orden) }

    private fun horaDelCelular(): String {
        val c = Calendar.getInstance()
        // Zero-padded year-month-day hour:minute:second; Calendar.MONTH is zero-based, hence the
        // +1, and Locale.US keeps ASCII digits.
        return "%04d-%02d-%02d %02d:%02d:%02d".format(
            Locale.US,
            c[Calendar.YEAR], c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH],
            c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE], c[Calendar.SECOND],
        )
    }

    // --- eventos que llegan desde Ble ---

    override fun paso(texto: String) {
        // Progress goes to the main screen's aviso once it is shown, otherwise to the start
        // screen's nota.
        if (t.enPrincipal) t.aviso = texto else t.nota = texto
    }

    override fun encontrada(aparato: BluetoothDevice, nombre: String) {
        // Deduplicates by address because a scan can report the same device more than once.
        if (t.encontradas.none { it.first.address == aparato.address })
            t.encontradas += aparato to nombre
    }

    override fun busquedaTerminada() {
        // Skipped once the user has picked a device, so the connection messages are not replaced.
        if (t.conectando) return
        when (t.encontradas.size) {
            0 -> t.nota = "No encuentro ningún humidificador cerca. ¿Está enchufado?" +
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                        " Revisa también que la Ubicación del celular esté prendida." else ""
            1 -> { t.nota = "Encontré este humidificador. Tócalo para conectar."; t.elegir = true }
            else -> {
                t.nota = "Encontré ${t.encontradas.size} humidificadores. Elige con cuál."
                t.elegir = true
            }
        }
    }

    override fun conectada() {
        t.conectando = false
        t.conectada = true
        t.nota = ""
        t.aviso = ""
        t.avisoReconectar = false
        t.enPrincipal = true
        ble.direccion?.let { memoria.edit().putString("ultima", it).apply() }
        // Removing first means a reconnect restarts the chain instead of adding a second one.
        relojApp.removeCallbacks(mandarHora)
        mandarHora.run()
    }

    override fun desconectada() {
        t.conectada = false
        t.conectando = false
        relojApp.removeCallbacks(mandarHora)
        aviso("Se perdió la conexión. El humidificador sigue con lo que estaba haciendo.", true)
    }

    override fun fallo(texto: String) {
        t.conectando = false
        t.conectada = false
        if (t.enPrincipal) aviso(texto, true) else t.nota = texto
    }

    override fun aviso(texto: String, reconectar: Boolean) {
        t.aviso = texto
        t.avisoReconectar = reconectar
    }

    override fun estado(texto: String) {
        // vapor;modo;hora;faltan;humedad;temperatura;agua;programaEnCurso;proximo
        val p = texto.split(";")
        // All nine fields are required; a shorter reply is ignored. The hour takes the first "
        // H:MM" after a space, so a field ending " 09:05" gives "9:05", and "sin hora" gives "".
        if (p.size < 9) return
        t.vapor = p[0] == "1"
        t.modo = p[1]
        t.sinHora = p[2] == "sin hora"
        // De este campo solo se toma la hora (H:MM).
        t.hora = Regex(""" (\d{1,2}):(\d{2})""").find(p[2])
            ?.let { "${it.groupValues[1].toInt()}:${it.groupValues[2]}" } ?: ""
        t.faltan = p[3].toIntOrNull() ?: 0
        t.humedad = p[4]
        // "23.46" becomes "23,5" with a decimal comma; unparsable text becomes "".
        t.temperatura = p[5].toDoubleOrNull()?.let { "%.1f".format(Locale.US, it).replace('.', ',') } ?: ""
        val agua = p[6] == "1"
        // Clears the out-of-water warning only when water goes from missing to present and that
        // warning is the one showing.
        if (agua && !t.agua && t.aviso.startsWith("El humidificador se quedó sin agua"))
            t.aviso = ""
        t.agua = agua
        t.programaEnCurso = p[7]
        t.proximo = p[8]
    }

    override fun config(texto: String) {
        // tiempo;sonido;luces;vaporNivel;color;brillo
        val p = texto.split(";")
        if (p.size < 6) return
        // Unparsable numbers keep the previous value; levels are clamped, so vaporNivel 5 becomes
        // 3 and color -1 becomes 0.
        t.tiempo = p[0].toIntOrNull() ?: t.tiempo
        t.sonido = p[1] == "1"
        t.luces = p[2] == "1"
        t.vaporNivel = p[3].toIntOrNull()?.coerceIn(1, 3) ?: t.vaporNivel
        t.color = p[4].toIntOrNull()?.coerceIn(0, 6) ?: t.color
        t.brillo = p[5].toIntOrNull()?.coerceIn(1, 3) ?: t.brillo
    }

    override fun mensaje(texto: String, alEntrar: Boolean) {
        when {
            // "guardado P3" rereads program index 2, since the device numbers programs from 1.
            texto.matches(Regex("^(guardado|borrado) P\\d$")) ->
                // Releemos el programa que el aparato acaba de guardar o borrar.
                ble.releerPrograma(texto.last().digitToInt() - 1)
            // When alEntrar is true, any other message is dropped without a warning.
            alEntrar -> {}
            texto == "sin agua" -> aviso("El humidificador se quedó sin agua y apagó el vapor. Cárgale agua y vuelve a iniciar.")
            texto.startsWith("se superpone con ") ->
                aviso("No se guardó: se pisa con «${texto.removePrefix("se superpone con ")}».")
            texto == "sin reloj" -> aviso("El humidificador no encuentra su reloj.")
            texto in listOf("orden no valida", "programa no valido", "hora no valida",
                "tiempo no valido", "vapor no valido", "color no valido", "brillo no valido") ->
                aviso("El humidificador no entendió la orden. ¿Tiene el programa nuevo (fwhumv2)?")
        }
    }

    override fun programa(i: Int, texto: String) {
        // Text that Programa.de cannot read leaves slot i unchanged.
        Programa.de(texto)?.let { t.programas[i] = it }
    }
}
