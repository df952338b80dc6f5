package net.alraro.humidificador

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** El Tablero que MainActivity muestra. */
val MainActivity.tablero get() = MainActivity::class.java.getDeclaredField("t").apply { isAccessible = true }.get(this) as Tablero

/** Busca y toca el humidificador de ese nombre. */
fun Persona.conectar(nombre: String) { tocar("Conectar"); esperar(5); tocar(nombre) }

/** Las reglas sobre las que descansan los trabajos. */
class ProgramaTest {
    @Test fun textoIdaYVuelta() {
        val p = Programa(true, 7 * 60 + 30, 45, 0b1000101, false, true, 1, 6, 3, "Sala; norte")
        assertEquals("1;0730;45;69;0;1;1;6;3;Sala; norte", p.texto())
        assertEquals(p, Programa.de(p.texto()))
    }

    @Test fun deConValoresMalos() {
        assertNull(Programa.de("1;07x0;45;1;1;1;1;1;1;Noche"))
        assertNull(Programa.de("1;0730;45;1;1;1;1;1"))
        assertEquals(Programa(inicia = 450, luces = false, sonido = false, vapor = 3, color = 6, brillo = 1),
            Programa.de("0;0730;x;z;0;0;9;9;0"))
    }

    @Test fun libre() {
        assertEquals(listOf(true, false, false), listOf(Programa(), Programa(activo = true), Programa(dias = 4)).map { it.libre })
    }
}

@RunWith(RobolectricTestRunner::class)
class ReglasTest {
    @get:Rule val regla = createAndroidComposeRule<MainActivity>()
    private val a get() = regla.activity
    private val t by lazy { a.tablero }
    private val persona by lazy { Persona(regla) }
    private val h by lazy { HumidificadorFalso("A4:C1:38:00:00:01", "Humidificador 1") }

    private fun conectar() = persona.conectar(h.nombre)

    @Test fun lineasCortasOMalas() {
        a.estado("1;manual;2026-12-16 08:05:00;30;55;23.46;1;Noche;")
        assertEquals(listOf(true, "manual", "8:05", false, 30, "55", "23,5", "Noche"),
            listOf(t.vapor, t.modo, t.hora, t.sinHora, t.faltan, t.humedad, t.temperatura, t.programaEnCurso))
        a.estado("0;-;sin hora")
        assertTrue(t.vapor)
        a.estado("0;-;sin hora;x;50;calor;0;;")
        assertEquals(listOf(true, "", 0, "", false), listOf(t.sinHora, t.hora, t.faltan, t.temperatura, t.agua))
        a.config("90;0;0;1;1")
        assertEquals(120, t.tiempo)
        a.config("x;0;1;9;-2;7")
        assertEquals(listOf(120, false, true, 3, 0, 3), listOf(t.tiempo, t.sonido, t.luces, t.vaporNivel, t.color, t.brillo))
    }

    @Test fun avisoDeAguaSoloSeVaConElAgua() {
        a.mensaje("sin reloj", false)
        a.estado("0;-;sin hora;0;50;20;0;;")
        a.estado("0;-;sin hora;0;50;20;1;;")
        assertEquals("El humidificador no encuentra su reloj.", t.aviso)
    }

    @Test fun mensajeAlEntrarYDespues() {
        conectar()
        a.mensaje("sin agua", alEntrar = true)
        assertEquals("", t.aviso)
        h.guardar(2, Programa(activo = true, dias = 1, nombre = "Noche"))
        a.mensaje("guardado P3", alEntrar = true)
        persona.esperar(0)
        assertEquals("Noche", t.programas[2].nombre)
        a.mensaje("sin agua", alEntrar = false)
        assertTrue(t.aviso.startsWith("El humidificador se quedó sin agua"))
    }

    @Test fun bleNoMandaSinConexionLista() {
        a.ordenar("I")
        assertEquals("No hay conexión con el humidificador." to true, t.aviso to t.avisoReconectar)
        h.mudo = true
        conectar()
        t.aviso = ""
        a.ordenar("I")
        assertEquals("No hay conexión con el humidificador.", t.aviso)
        assertEquals(emptyList<String>(), h.ordenes)
    }
}
