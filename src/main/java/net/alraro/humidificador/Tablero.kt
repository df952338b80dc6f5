package net.alraro.humidificador

import android.bluetooth.BluetoothDevice
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Todo el estado que la pantalla observa (Compose reacciona solo). */
class Tablero {
    // Navegacion
    var enPrincipal by mutableStateOf(false)
    var pantalla by mutableStateOf("principal")
    var nota by mutableStateOf("")

    // enlace y estado del humidificador
    var conectando by mutableStateOf(false)
    var conectada by mutableStateOf(false)
    var elegir by mutableStateOf(false)
    var ultima by mutableStateOf<String?>(null)
    /**
     * Being a snapshot list, adding or clearing devices recomposes readers without reassigning the
     * property.
     */
    val encontradas: SnapshotStateList<Pair<BluetoothDevice, String>> = mutableStateListOf() // listado actual
    var nombre by mutableStateOf("Humidificador")
    var vapor by mutableStateOf(false)
    var modo by mutableStateOf("-")
    var hora by mutableStateOf("")
    var sinHora by mutableStateOf(false)
    var faltan by mutableStateOf(0)
    var humedad by mutableStateOf("")
    var temperatura by mutableStateOf("")
    var agua by mutableStateOf(true)
    var programaEnCurso by mutableStateOf("")
    var proximo by mutableStateOf("")

    // Ajustes locales
    var tiempo by mutableStateOf(120)            // minutos
    var sonido by mutableStateOf(true)
    var luces by mutableStateOf(true)
    /**
     * This is the same 1..3 range that Programa.de clamps vapor to.
     */
    var vaporNivel by mutableStateOf(3)          // 1..3
    var color by mutableStateOf(0)
    var brillo by mutableStateOf(2)

    /** Aviso a mostrar; con `avisoReconectar` se ofrece reconectar. */
    var aviso by mutableStateOf("")
    var avisoReconectar by mutableStateOf(false)

    /** 8 ranuras de programa. */
    val programas: SnapshotStateList<Programa> = mutableStateListOf(*Array(8) { Programa() })

    /** Ranura abierta en el formulario (-1 = no hay ninguna). */
    var editando by mutableStateOf(-1)

    /** Ranura pendiente de borrar (-1 = ninguna). */
    var borrando by mutableStateOf(-1)
}
