package net.alraro.humidificador

import android.Manifest
import android.bluetooth.BluetoothGattService
import android.content.Context
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** Un trabajo de JOBS.md por prueba, tocando la pantalla junto al humidificador falso. */
@RunWith(RobolectricTestRunner::class)
class TrabajosTest {
    @get:Rule val regla = createAndroidComposeRule<MainActivity>()
    private val persona by lazy { Persona(regla) }
    private val h1 by lazy { HumidificadorFalso("A4:C1:38:00:00:01", "Humidificador 1") }

    private fun ver(texto: String) = regla.onNodeWithText(texto, substring = true).assertExists()
    private fun noVer(texto: String) = regla.onNodeWithText(texto, substring = true).assertDoesNotExist()
    private fun tocar(vararg textos: String) = textos.forEach { persona.tocar(it) }

    private fun conectar(h: HumidificadorFalso = h1): HumidificadorFalso {
        persona.conectar(h.nombre)
        return h
    }

    @Test fun sinPermisoNoBusca() {
        ver("Humidificador")
        regla.onNodeWithText("Conectar").performClick()
        regla.waitForIdle()
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(regla.activity).lastRequestedPermission.requestedPermissions)
        Persona(regla, permitir = false).contestar()
        ver("Sin ese permiso la app no puede buscar el humidificador.")
    }

    @Test fun bluetoothApagado() {
        shadowOf(regla.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        Persona(regla, permitir = false).tocar("Conectar")
        ver("Prende el Bluetooth para conectar con el humidificador.")
    }

    @Test fun buscaYMarcaElUltimo() {
        val (_, h2) = listOf(h1, HumidificadorFalso("A4:C1:38:00:00:02", "Humidificador 2"))
        regla.activity.getSharedPreferences("humidificador", Context.MODE_PRIVATE).edit().putString("ultima", h2.aparato.address).commit()
        tocar("Conectar")
        ver("Buscando humidificadores…")
        persona.esperar(5)
        ver("Encontré 2 humidificadores. Elige con cuál.")
        ver("Humidificador 1")
        regla.onNode(hasText("Humidificador 2") and hasText("el último que usaste")).assertExists()
        regla.onNode(hasText("Humidificador 1") and hasText("el último que usaste")).assertDoesNotExist()
    }

    @Test fun sinAparatosCerca() {
        tocar("Conectar"); persona.esperar(5)
        ver("No encuentro ningún humidificador cerca. ¿Está enchufado?")
    }

    @Test fun conectaPasoAPaso() {
        val t = regla.activity.tablero
        val notas = mutableListOf<String>()
        val obs = Snapshot.registerGlobalWriteObserver { if (t.nota !in notas) notas += t.nota }
        val h = conectar()
        obs.dispose()
        assertEquals(listOf("1 de 4", "2 de 4", "3 de 4", "4 de 4"),
            notas.filter { " de 4" in it }.map { it.take(6) })
        ver("Humidificador 1"); ver("45 %"); ver("23,5 °C"); ver("Tiempo: 120 min")
        assertTrue(h.ordenes[0].matches(Regex("""H\d{4}-\d\d-\d\d \d\d:\d\d:\d\d""")))
        assertEquals(h.aparato.address, regla.activity.getSharedPreferences("humidificador", Context.MODE_PRIVATE).getString("ultima", null))
    }

    @Test fun aparatoQueNoContesta() {
        h1.mudo = true
        conectar()
        ver("1 de 4")
        persona.esperar(21)
        ver("No se pudo conectar: el humidificador no contestó.")
    }

    @Test fun conexionesQueFallan() {
        shadowOf(h1.aparato).setGattConnectionInterceptor { g ->
            shadowOf(g).addDiscoverableService(BluetoothGattService(UUID.randomUUID(), 0))
            shadowOf(g).notifyConnection(h1.aparato.address)
        }
        conectar()
        ver("No se pudo conectar: este aparato no contesta como un humidificador")
        val h2 = HumidificadorFalso("A4:C1:38:00:00:02", "Humidificador 2").apply { mudo = true }
        conectar(h2)
        h2.mudo = false
        h2.soltar()
        persona.esperar(0)
        ver("No se pudo conectar (código")
    }

    @Test fun sigueElEstado() {
        val h = conectar()
        h.medir(60, "24.04")
        persona.esperar(0)
        ver("60 %"); ver("24,0 °C")
        h.perderReloj()
        persona.esperar(0)
        ver("el humidificador no tiene hora")
    }

    @Test fun controles() {
        val h = conectar()
        tocar("Iniciar vapor")
        ver("encendido"); ver("manual"); ver("Faltan")
        tocar("Apagar vapor", "+", "mucho", "azul", "fuerte", "Sonido", "Luces")
        ver("apagado"); ver("Tiempo: 135 min")
        listOf("mucho", "azul", "fuerte").forEach { regla.onNodeWithText(it).assertIsSelected() }
        assertEquals(listOf("I", "A", "T135", "V3", "C5", "B3", "S0", "L0"), h.ordenes.drop(1))
        h.soltar()
        tocar("Iniciar vapor")
        ver("No hay conexión con el humidificador."); ver("Reconectar")
    }

    @Test fun guardaProgramas() {
        val h = conectar()
        tocar("Programas", "P3: libre")
        regla.onNodeWithText("Nombre").performTextInput("Noche")
        tocar("Activo", "L", "Guardar")
        assertEquals("P3;1;2200;120;1;1;1;3;0;2;Noche", h.ordenes.last())
        ver("P3: Noche"); ver("22:00–0:00 · L · activo")
        tocar("P4: libre")
        regla.onNodeWithText("Nombre").performTextInput("Otra")
        tocar("Activo", "L", "Guardar")
        ver("No se guardó: se pisa con «Noche».")
        ver("P4: libre")
        tocar("← Volver")
        ver("Iniciar vapor")
    }

    @Test fun borraProgramas() {
        h1.guardar(1, Programa(activo = true, dias = 3, nombre = "Tarde"))
        val h = conectar()
        tocar("Programas")
        ver("P2: Tarde")
        tocar("Borrar", "Cancelar", "Borrar", "Sí, borrar")
        assertEquals(listOf("X2"), h.ordenes.drop(1))
        ver("P2: libre")
    }

    @Test fun avisos() {
        val h = conectar()
        h.vaciar()
        persona.esperar(0)
        ver("El humidificador se quedó sin agua"); ver("falta agua")
        h.llenar()
        persona.esperar(0)
        noVer("se quedó sin agua")
        h.perderReloj()
        persona.esperar(0)
        ver("El humidificador no encuentra su reloj.")
        regla.runOnUiThread { regla.activity.ordenar("Z") }
        persona.esperar(0)
        ver("El humidificador no entendió la orden.")
    }

    @Test fun reconecta() {
        val h = conectar()
        h.soltar()
        persona.esperar(0)
        ver("Se perdió la conexión. El humidificador sigue con lo que estaba haciendo.")
        h.medir(70, "22.0")
        tocar("Reconectar")
        ver("70 %"); noVer("Se perdió")
        assertEquals(2, h.ordenes.count { it.startsWith("H") })
    }

    @Test fun cambiaDeAparato() {
        HumidificadorFalso("A4:C1:38:00:00:02", "Humidificador 2")
        conectar()
        tocar("Cambiar de humidificador")
        ver("Buscando humidificadores…")
        persona.esperar(5)
        ver("Encontré 2 humidificadores. Elige con cuál.")
        regla.onNode(hasText("Humidificador 1") and hasText("el último que usaste")).assertExists()
    }
}
