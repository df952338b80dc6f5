// Arranque de la app: su anfitrión aquí es Robolectric. No es una prueba (no afirma nada): abre
// MainActivity junto a dos humidificadores falsos y hace de persona. Se corre con
//   mvn -q test -Dtest=Arranque -Dtoques="Conectar;Humidificador 1"
package net.alraro.humidificador

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import java.io.File
import java.time.Duration

typealias Regla = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Lo que hace una persona frente a la app: tocar textos y contestar los avisos del sistema. */
class Persona(private val regla: Regla, private val permitir: Boolean = true) {
    private var contestado: ShadowActivity.PermissionsRequest? = null

    fun tocar(texto: String) {
        val n = regla.onNodeWithText(texto)
        runCatching { n.performScrollTo() }  // como quien desliza la pantalla hasta verlo
        n.performClick()
        contestar()
    }

    /** Contesta el pedido de permisos y el de prender el Bluetooth, si los hay. */
    fun contestar() {
        regla.waitForIdle()
        val a = regla.activity
        val p = shadowOf(a).lastRequestedPermission
        if (p != null && p !== contestado) {
            contestado = p
            if (permitir) shadowOf(a.application).grantPermissions(*p.requestedPermissions)
            val r = if (permitir) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, IntArray(p.requestedPermissions.size) { r })
            regla.waitForIdle()
        }
        val b = shadowOf(a).nextStartedActivityForResult ?: return
        if (b.intent.action != BluetoothAdapter.ACTION_REQUEST_ENABLE) return
        if (permitir) shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(a).receiveResult(b.intent, if (permitir) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        regla.waitForIdle()
    }

    /** Deja correr los relojes de la app. */
    fun esperar(segundos: Long) {
        shadowOf(regla.activity.mainLooper).idleFor(Duration.ofSeconds(segundos))
        regla.waitForIdle()
    }

    /** Los textos en pantalla. */
    fun textos() = regla.onAllNodes(hasText("", substring = true), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    @get:Rule val regla = createAndroidComposeRule<MainActivity>()

    @Test fun arrancar() {
        (1..2).forEach { HumidificadorFalso("A4:C1:38:00:00:0$it", "Humidificador $it") }
        val persona = Persona(regla)
        val toques = System.getProperty("toques", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }
        mostrar(persona, 0, "inicio")
        toques.forEachIndexed { i, t ->
            persona.tocar(t)
            persona.esperar(5)
            mostrar(persona, i + 1, t)
        }
    }

    private fun mostrar(persona: Persona, n: Int, paso: String) {
        println("== $n: $paso\n" + persona.textos().joinToString("\n"))
        val v = regla.activity.window.decorView
        val imagen = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(imagen))
        File("target/pantalla-$n.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
