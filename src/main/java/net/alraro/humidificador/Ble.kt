package net.alraro.humidificador

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import java.util.UUID
import kotlin.collections.ArrayDeque

/**
 * Comunicación con el humidificador por Bluetooth.
 *
 * Las operaciones GATT van por una cola, una sola en vuelo. Las
 * respuestas se atienden en el hilo principal y las de una conexión
 * vieja que llegan tarde se ignoran. Una conexión que no avanza se
 * cae sola a los 20 s.
 */
class Ble(private val contexto: Context, private val oyente: Oyente) {

    /**
     * Null when the device has no Bluetooth, so encendido is then false and buscar reports it as
     * off.
     */
    private val adaptador: BluetoothAdapter? =
        (contexto.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
    private val principal = Handler(Looper.getMainLooper())

    private var gatt: BluetoothGatt? = null
    private var ultimo: BluetoothDevice? = null
    private var buscando = false
    /**
     * Counts scans. A timer fires only if its own scan is still the latest.
     */
    private var tanda = 0

    // valor verdadero una vez leídos todos los datos y avisos activos
    private var listo = false

    // cola de operaciones GATT, una sola en vuelo
    private val cola = ArrayDeque<() -> Boolean>()
    private var ocupado = false

    private var vigia: Runnable? = null

    val encendido: Boolean get() = adaptador?.isEnabled ?: false
    /**
     * Null until the first conectar. It is kept after cerrar so reconectar can reuse it.
     */
    val direccion: String? get() = ultimo?.address

    /** Busca humidificadores durante unos segundos. */
    @SuppressLint("MissingPermission")
    fun buscar(segundos: Int = 4) {
        val buscador = adaptador?.bluetoothLeScanner
        if (buscador == null) {
            oyente.fallo("El Bluetooth está apagado.")
            return
        }
        if (buscando) return
        buscando = true
        // Example: scan 1 is stopped by conectar and scan 2 starts. When scan 1's timer fires,
        // tanda is 2, not 1, so it leaves scan 2 alone.
        val miTanda = ++tanda
        // solo aparatos que anuncian el servicio del humidificador
        val filtro = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICIO)).build()
        val modo = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        buscador.startScan(listOf(filtro), modo, alBuscar)
        principal.postDelayed({
            if (buscando && miTanda == tanda) {
                detenerBusqueda()
                oyente.busquedaTerminada()
            }
        }, segundos * 1000L)
    }

    private val alBuscar = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // se atiende en el hilo principal
            val nombre = result.scanRecord?.deviceName ?: result.device.name ?: "Humidificador"
            // Results are handed to the main thread so buscando is read there. Results that arrive
            // after the scan stops are dropped.
            principal.post {
                if (buscando) oyente.encontrada(result.device, nombre)
            }
        }
        override fun onScanFailed(errorCode: Int) {
            principal.post {
                buscando = false
                oyente.fallo("No pude buscar aparatos Bluetooth (código $errorCode).")
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun detenerBusqueda() {
        // Does nothing when no scan is running, so conectar can call it freely.
        if (!buscando) return
        buscando = false
        try {
            adaptador?.bluetoothLeScanner?.stopScan(alBuscar)
        } catch (e: Exception) {}
    }

    /** Empieza la conexión y los avisos hacia la pantalla, paso a paso. */
    @SuppressLint("MissingPermission")
    fun conectar(aparato: BluetoothDevice) {
        detenerBusqueda()
        // Clearing gatt first makes every late callback from the earlier connection fail its g !=
        // gatt check.
        cerrar()
        ultimo = aparato
        oyente.paso("1 de 4: conectando con el humidificador…")
        vigilar("el humidificador no contestó")
        gatt = aparato.connectGatt(contexto, false, alGatt, BluetoothDevice.TRANSPORT_LE)
    }

    /** Vuelve a conectar con el último aparato. */
    fun reconectar(): Boolean {
        val aparato = ultimo ?: return false
        conectar(aparato)
        return true
    }

    /** Cierra todo y deja la cola vacía. */
    @SuppressLint("MissingPermission")
    fun cerrar() {
        soltarVigia()
        cola.clear()
        // The queue is cleared as well, so operations queued for an old connection never run.
        ocupado = false
        listo = false
        try {
            gatt?.disconnect()
            gatt?.close()
        } catch (e: Exception) {}
        gatt = null
    }

    private fun vigilar(motivo: String) {
        // Each step restarts the 20 s. The limit applies to each step, not to the whole
        // connection, and the message names the step that stalled.
        soltarVigia()
        val r = Runnable {
            cerrar()
            oyente.fallo("No se pudo conectar: $motivo.")
        }
        vigia = r
        principal.postDelayed(r, 20_000L)
    }

    private fun soltarVigia() {
        vigia?.let { principal.removeCallbacks(it) }
        vigia = null
    }

    /** Mete una operación en la cola; sigue sola cuando la anterior termina. */
    private fun encolar(operacion: () -> Boolean) {
        cola.addLast(operacion)
        if (!ocupado) siguiente()
    }

    private fun siguiente() {
        while (true) {
            val operacion = cola.removeFirstOrNull() ?: break
            // Set before running, so an encolar from inside the operation only appends and does
            // not re-enter.
            ocupado = true
            // si una operación no salió (false), seguimos con la siguiente
            // para no bloquear la cola
            if (operacion()) return
        }
        ocupado = false
    }

    /** Llamar cuando la operación en vuelo terminó (en la principal). */
    private fun termino() {
        // Called on the main thread by every completion callback. It frees the queue and starts
        // the next operation.
        ocupado = false
        siguiente()
    }

    @SuppressLint("MissingPermission")
    private fun leer(c: BluetoothGattCharacteristic?): Boolean {
        val g = gatt
        if (g == null || c == null) return false
        return g.readCharacteristic(c)
    }

    // Enciende las notificaciones de una característica (escribir su
    // descriptor 2902). Devuelve si salió — la siguiente no puede
    // empezar antes de que termine, por eso entra en la cola.
    @SuppressLint("MissingPermission")
    private fun activarAvisos(c: BluetoothGattCharacteristic?): Boolean {
        val g = gatt
        if (g == null || c == null) return false
        g.setCharacteristicNotification(c, true)
        // With no 2902 descriptor it returns false, and the queue moves on without waiting.
        val llave = c.getDescriptor(AVISOS) ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 writeDescriptor returns a status code instead of a Boolean.
            g.writeDescriptor(llave, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ==
                BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                llave.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                g.writeDescriptor(llave)
            }
        }
    }

    /** Manda una orden en texto. */
    @SuppressLint("MissingPermission")
    fun ordenar(texto: String) {
        val g = gatt
        val c = g?.getService(SERVICIO)?.getCharacteristic(ORDEN)
        // Commands are refused until the connect sequence has finished (listo).
        if (!listo || g == null || c == null) {
            // sin conexión: se avisa y se pide reconectar
            oyente.aviso("No hay conexión con el humidificador.", true)
            return
        }
        // g and c are captured now. Because cerrar empties the queue, this closure only runs on
        // the connection it was built for.
        encolar {
            val bytes = texto.toByteArray(Charsets.UTF_8)
            val salio = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(c, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                    BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    c.value = bytes
                    g.writeCharacteristic(c)
                }
            }
            // si la orden no salió, se avisa
            if (!salio) oyente.aviso("No llegó la orden al humidificador.")
            salio
        }
    }

    /** Vuelve a leer uno de los programas. */
    fun releerPrograma(i: Int) {
        // i must be 0 to 7. Any other value throws in PROGRAMA[i].
        val c = gatt?.getService(SERVICIO)?.getCharacteristic(PROGRAMA[i]) ?: return
        encolar { leer(c) }
    }

    @SuppressLint("MissingPermission")
    private val alGatt = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            principal.post {
                if (g != gatt) return@post   // conexión vieja que llega tarde
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        oyente.paso("2 de 4: pidiendo la lista de datos…")
                        vigilar("no pude leer la lista de datos")
                        // se pide un MTU mayor; la respuesta sigue con el
                        // descubrimiento, y si no se pudo pedir se descubre ya
                        if (!g.requestMtu(185)) g.discoverServices()
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        // Read before cerrar, which resets listo. It separates a dropped
                        // connection from a failed connect.
                        val estaba = listo
                        cerrar()
                        if (estaba) oyente.desconectada()
                        else oyente.fallo("No se pudo conectar (código $status).")
                    }
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // Discovery follows even when the MTU request failed.
            principal.post { if (g == gatt) g.discoverServices() }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            principal.post {
                if (g != gatt) return@post
                val s = g.getService(SERVICIO)
                if (status != BluetoothGatt.GATT_SUCCESS || s == null) {
                    // el aparato no tiene el servicio del humidificador
                    cerrar()
                    oyente.fallo("No se pudo conectar: este aparato no contesta como un humidificador (código $status).")
                    return@post
                }
                // toda la secuencia por la cola: cada operación arranca
                // cuando la anterior ha terminado
                oyente.paso("3 de 4: leyendo los programas…")
                vigilar("no pude leer los programas")
                // Eight program reads, then message, config and state. After that come three
                // notification setups, each waiting for the previous one to finish.
                for (uuid in PROGRAMA) encolar { leer(s.getCharacteristic(uuid)) }
                encolar { leer(s.getCharacteristic(MENSAJE)) }
                encolar { leer(s.getCharacteristic(CONFIG)) }
                encolar { leer(s.getCharacteristic(ESTADO)) }
                encolar {
                    oyente.paso("4 de 4: activando los avisos…")
                    activarAvisos(s.getCharacteristic(ESTADO))
                }
                encolar { activarAvisos(s.getCharacteristic(MENSAJE)) }
                encolar { activarAvisos(s.getCharacteristic(CONFIG)) }
                // Returns false because nothing goes in flight. The queue then empties and ocupado
                // becomes false.
                encolar {
                    soltarVigia()
                    listo = true
                    oyente.conectada()
                    false
                }
            }
        }

        override fun onCharacteristicRead(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, valor: ByteArray, status: Int
        ) { leido(g, c, valor, status) }

        @Deprecated("Android 12 o anterior")
        override fun onCharacteristicRead(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int
        ) { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) @Suppress("DEPRECATION") leido(g, c, c.value ?: ByteArray(0), status) }

        private fun leido(g: BluetoothGatt, c: BluetoothGattCharacteristic, valor: ByteArray, status: Int) {
            // The text is built before posting, so it does not depend on the characteristic's
            // value changing later.
            val texto = String(valor, Charsets.UTF_8)
            principal.post {
                if (g != gatt) return@post
                // While listo is false, this read belongs to the connect sequence. A failed
                // read hands on no value.
                if (status == BluetoothGatt.GATT_SUCCESS) repartir(c.uuid, texto, alEntrar = !listo)
                termino()  // esta operación acabó; sigue la cola
            }
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, valor: ByteArray
        ) { cambio(g, c, valor) }

        @Deprecated("Android 12 o anterior")
        override fun onCharacteristicChanged(
            g: BluetoothGatt, c: BluetoothGattCharacteristic
        ) { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) @Suppress("DEPRECATION") cambio(g, c, c.value ?: ByteArray(0)) }

        private fun cambio(g: BluetoothGatt, c: BluetoothGattCharacteristic, valor: ByteArray) {
            val texto = String(valor, Charsets.UTF_8)
            principal.post {
                if (g != gatt) return@post
                // Notifications are not queue operations, so they never call termino.
                repartir(c.uuid, texto, alEntrar = false)
            }
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int
        ) {
            principal.post {
                if (g != gatt) return@post
                // la escritura falló: se avisa
                if (status != BluetoothGatt.GATT_SUCCESS)
                    oyente.aviso("No llegó la orden al humidificador.")
                termino()
            }
        }

        override fun onDescriptorWrite(
            g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int
        ) {
            // Each notification setup finishes here, whatever the status, so the sequence keeps
            // going.
            principal.post { if (g == gatt) termino() }
        }
    }

    private fun repartir(uuid: UUID, texto: String, alEntrar: Boolean) {
        when {
            uuid == ESTADO -> oyente.estado(texto)
            uuid == MENSAJE -> oyente.mensaje(texto, alEntrar)
            uuid == CONFIG -> oyente.config(texto)
            else -> {
                val i = PROGRAMA.indexOf(uuid)
                // UUIDs not found in PROGRAMA are ignored.
                if (i >= 0) oyente.programa(i, texto)
            }
        }
    }
}

// UUID propio del humidificador a partir de su parte corta
private fun dato(corto: String): UUID = UUID.fromString("$corto-8b3e-4c2a-9f6d-2e7b1c0a5d31")

val SERVICIO: UUID = dato("4a5d2000")
val ESTADO: UUID = dato("4a5d2001")
val ORDEN: UUID = dato("4a5d2002")
val MENSAJE: UUID = dato("4a5d2003")
val CONFIG: UUID = dato("4a5d2004")
/**
 * 4a5d2011 to 4a5d2018, at indices 0 to 7.
 */
val PROGRAMA: List<UUID> = (1..8).map { dato("4a5d201$it") }

// descriptor estándar de configuración de avisos del cliente (0x2902)
val AVISOS: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
