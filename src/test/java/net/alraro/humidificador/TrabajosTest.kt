package net.alraro.humidificador

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertArrayEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrabajosTest {
    @get:Rule val regla = createAndroidComposeRule<MainActivity>()

    @Test fun sinPermisoNoBusca() {
        regla.onNodeWithText("Humidificador").assertExists()
        regla.onNodeWithText("Conectar").performClick()
        regla.waitForIdle()
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(regla.activity).lastRequestedPermission.requestedPermissions)
        Persona(regla, permitir = false).contestar()
        regla.onNodeWithText("Sin ese permiso la app no puede buscar el humidificador.").assertExists()
    }
}
