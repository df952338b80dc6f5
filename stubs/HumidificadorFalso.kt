// Stand-in del humidificador (un aparato Bluetooth LE que aquí no hay), sobre las sombras de Bluetooth de Robolectric; sigue PROTOCOLO.md.
package net.alraro.humidificador

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/** Un humidificador cerca: anuncia su servicio y contesta las órdenes como el aparato. */
class HumidificadorFalso(direccion: String, val nombre: String) {
    private val principal = Handler(Looper.getMainLooper())
    val aparato = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(direccion)

    var vapor = false; var modo = "-"; var hora: String? = null; var faltan = 0
    var humedad = 45; var temperatura = "23.46"; var agua = true
    var tiempo = 120; var sonido = true; var luces = true; var vaporNivel = 2; var color = 0; var brillo = 2
    val programas = Array(8) { Programa() }
    /** Órdenes recibidas, en orden. */
    val ordenes = mutableListOf<String>()
    /** Deja de contestar, como un aparato colgado. */
    var mudo = false

    private val servicio = BluetoothGattService(SERVICIO, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private fun carac(uuid: UUID, como: Int) = BluetoothGattCharacteristic(uuid, como, PERMISSION_READ or PERMISSION_WRITE)
        .also { servicio.addCharacteristic(it) }
    private fun avisadora(uuid: UUID) = carac(uuid, PROPERTY_READ or PROPERTY_NOTIFY).also {
        it.addDescriptor(BluetoothGattDescriptor(AVISOS, PERMISSION_READ or PERMISSION_WRITE))
    }
    private val cEstado = avisadora(ESTADO)
    private val cMensaje = avisadora(MENSAJE)
    private val cConfig = avisadora(CONFIG)
    private val cProgramas = PROGRAMA.map { carac(it, PROPERTY_READ) }

    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val suscritas = mutableSetOf<UUID>()

    init {
        carac(ORDEN, PROPERTY_WRITE)
        cMensaje.value = ByteArray(0)
        estado(); config(); cProgramas.forEachIndexed { i, c -> c.value = programas[i].texto().toByteArray() }
        shadowOf(aparato).setName(nombre)
        shadowOf(aparato).setGattConnectionInterceptor { g ->
            val s = shadowOf(g)
            gatt = g; app = s.gattCallback; suscritas.clear()
            s.setGattCallback(relevo)
            s.addDiscoverableService(servicio)
            listOf(cEstado, cMensaje, cConfig).forEach(s::allowCharacteristicNotification)
            s.notifyConnection(direccion)
        }
        // anuncio: banderas, la lista de servicios de 128 bits y el nombre
        val u = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICIO.leastSignificantBits).putLong(SERVICIO.mostSignificantBits).array()
        val n = nombre.toByteArray()
        val anuncio = byteArrayOf(2, 1, 6, 17, 7) + u + byteArrayOf((n.size + 1).toByte(), 9) + n
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
            .addScanResult(ScanResult(aparato, ScanRecord.parseFromBytes(anuncio), -50, 0))
    }

    // lo que la pila Bluetooth entrega a la app, siempre por el hilo principal
    private val relevo = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, nuevo: Int) =
            pasar { it.onConnectionStateChange(g, status, nuevo) }
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = pasar { it.onMtuChanged(g, mtu, status) }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = pasar { it.onServicesDiscovered(g, status) }
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray, status: Int) =
            pasar { it.onCharacteristicRead(g, c, v, status) }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) suscritas += d.characteristic.uuid
            pasar { it.onDescriptorWrite(g, d, status) }
        }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val texto = String(c.value, Charsets.UTF_8)
            pasar { it.onCharacteristicWrite(g, c, status) }
            if (!mudo) ordenar(texto)
        }
    }

    private fun pasar(f: (BluetoothGattCallback) -> Unit) {
        val a = app ?: return
        if (!mudo) principal.post { f(a) }
    }

    private fun avisar(c: BluetoothGattCharacteristic, texto: String) {
        val v = texto.toByteArray(Charsets.UTF_8)
        c.value = v
        val g = gatt ?: return
        if (c.uuid in suscritas) pasar { it.onCharacteristicChanged(g, c, v) }
    }

    private fun b(x: Boolean) = if (x) 1 else 0
    private fun estado() = avisar(cEstado, listOf(b(vapor), modo, hora ?: "sin hora", faltan, humedad, temperatura, b(agua),
        "", proximo()).joinToString(";"))
    private fun config() = avisar(cConfig, listOf(tiempo, b(sonido), b(luces), vaporNivel, color, brillo).joinToString(";"))
    private fun decir(texto: String) = avisar(cMensaje, texto)

    /** El próximo programa activo desde la hora del reloj (o la medianoche sin reloj): "Nombre HH:MM". */
    private fun proximo(): String {
        val ahora = hora?.let { it.substring(11, 13).toInt() * 60 + it.substring(14, 16).toInt() } ?: 0
        val p = programas.filter { it.activo }.minByOrNull { (it.inicia - ahora + 1440) % 1440 } ?: return ""
        return "%s %02d:%02d".format(p.nombre, p.inicia / 60, p.inicia % 60)
    }

    /** Atiende una orden escrita en ORDEN. */
    private fun ordenar(orden: String) {
        ordenes += orden
        val v = orden.drop(1)
        val n = v.toIntOrNull()
        fun ajuste(rango: IntRange, error: String, poner: (Int) -> Unit) =
            if (n != null && n in rango) { poner(n); config() } else decir(error)
        when (orden.firstOrNull()) {
            'H' -> if (Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d""").matches(v)) { hora = v; estado() } else decir("hora no valida")
            'I' -> if (!agua) decir("sin agua") else { vapor = true; modo = "manual"; faltan = tiempo; estado() }
            'A' -> { vapor = false; modo = "-"; faltan = 0; estado() }
            'T' -> ajuste(1..720, "tiempo no valido") { tiempo = it }
            'V' -> ajuste(1..3, "vapor no valido") { vaporNivel = it }
            'C' -> ajuste(0..6, "color no valido") { color = it }
            'B' -> ajuste(1..3, "brillo no valido") { brillo = it }
            'S' -> ajuste(0..1, "orden no valida") { sonido = it == 1 }
            'L' -> ajuste(0..1, "orden no valida") { luces = it == 1 }
            'P' -> {
                val i = (v.substringBefore(";").toIntOrNull() ?: 0) - 1
                val p = Programa.de(v.substringAfter(";", ""))
                if (i !in 0..7 || p == null) return decir("programa no valido")
                val otro = programas.withIndex().firstOrNull { (j, o) ->
                    j != i && p.activo && o.activo && p.dias and o.dias != 0 &&
                        p.inicia < o.inicia + o.dura && o.inicia < p.inicia + p.dura
                }
                if (otro != null) return decir("se superpone con ${otro.value.nombre}")
                guardar(i, p); decir("guardado P${i + 1}")
            }
            'X' -> {
                val i = (n ?: 0) - 1
                if (i !in 0..7) return decir("programa no valido")
                guardar(i, Programa()); decir("borrado P${i + 1}")
            }
            else -> decir("orden no valida")
        }
    }

    fun guardar(i: Int, p: Programa) {
        programas[i] = p
        cProgramas[i].value = p.texto().toByteArray(Charsets.UTF_8)
        estado()
    }

    /** Nuevas lecturas de humedad y temperatura ("23.46"). */
    fun medir(humedad: Int, temperatura: String) { this.humedad = humedad; this.temperatura = temperatura; estado() }

    /** Se acaba el agua: se apaga el vapor y avisa. */
    fun vaciar() { agua = false; vapor = false; modo = "-"; faltan = 0; estado(); decir("sin agua") }

    fun llenar() { agua = true; estado() }

    fun perderReloj() { hora = null; estado(); decir("sin reloj") }

    /** Corta el enlace, como un aparato que se apaga. */
    fun soltar() { gatt?.let { shadowOf(it).notifyDisconnection(aparato.address) } }
}
