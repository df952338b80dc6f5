/*
 * Holds one humidifier program and converts it to and from a semicolon-separated line. texto
 * writes the start minutes as HHMM, and de reads that back into minutes. de fills missing or bad
 * numbers with defaults and clamps the three levels.
 */
package net.alraro.humidificador

import java.util.Locale

/** Un programa de humificacion. */
data class Programa(
    val activo: Boolean = false,
    val inicia: Int = 22 * 60,     // minutos desde medianoche
    val dura: Int = 120,           // minutos
    val dias: Int = 0,             // bits de dias
    val luces: Boolean = true,
    val sonido: Boolean = true,
    val vapor: Int = 3,            // 1..3
    val color: Int = 0,            // 0..6
    val brillo: Int = 2,           // 1..3
    val nombre: String = "",
) {
    /**
     * Free only when inactive with no day bits; time and settings are ignored.
     */
    val libre get() = !activo && dias == 0

    /** "ACT;HHMM;DUR;DIAS;LUCES;SONIDO;VAPOR;COLOR;BRILLO;NOMBRE" */
    fun texto() = "%d;%02d%02d;%d;%d;%d;%d;%d;%d;%d;%s".format(
        Locale.US,
        if (activo) 1 else 0, inicia / 60, inicia % 60, dura, dias,
        if (luces) 1 else 0, if (sonido) 1 else 0,
        vapor, color, brillo, nombre,
    )

    companion object {
        /** Parsea "ACT;HHMM;DUR;DIAS;LUCES;SONIDO;VAPOR;COLOR;BRILLO[;NOMBRE]". */
        fun de(texto: String): Programa? {
            // With limit 10, semicolons inside the name stay in the last field, so "…;2;a;b" gives
            // nombre "a;b".
            val p = texto.split(";", limit = 10)
            if (p.size < 9) return null
            // Only an unreadable start time rejects the line; other fields fall back to defaults.
            val inicia = p[1].toIntOrNull() ?: return null
            // HHMM 2230 becomes 22*60+30 = 1350 minutes.
            return Programa(
                activo = p[0] == "1",
                inicia = inicia / 100 * 60 + inicia % 100,
                dura = p[2].toIntOrNull() ?: 120,
                dias = p[3].toIntOrNull() ?: 0,
                luces = p[4] == "1",
                sonido = p[5] == "1",
                vapor = (p[6].toIntOrNull() ?: 3).coerceIn(1, 3),
                color = (p[7].toIntOrNull() ?: 0).coerceIn(0, 6),
                brillo = (p[8].toIntOrNull() ?: 2).coerceIn(1, 3),
                nombre = p.getOrElse(9) { "" },
            )
        }
    }
}
