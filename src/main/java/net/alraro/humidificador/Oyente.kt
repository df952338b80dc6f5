package net.alraro.humidificador

import android.bluetooth.BluetoothDevice

/** Lo que la pantalla oye desde el Bluetooth. */
interface Oyente {
    fun estado(texto: String)
    /** [alEntrar]: el mensaje viene de la lectura al conectar, no de un aviso */
    fun mensaje(texto: String, alEntrar: Boolean)
    fun config(texto: String)
    /**
     * i is the index into PROGRAMA, from 0 to 7.
     */
    fun programa(i: Int, texto: String)
    fun encontrada(aparato: BluetoothDevice, nombre: String)
    fun busquedaTerminada()
    /** avances de conexión ("2 de 4…") */
    fun paso(texto: String)
    /**
     * Called once every read and notification setup is done. Only after that does ordenar send.
     */
    fun conectada()
    fun desconectada()
    /** la búsqueda o el intento de conexión falló */
    fun fallo(texto: String)
    /** avisos breves; [reconectar] indica que no hay conexión */
    fun aviso(texto: String, reconectar: Boolean = false)
}
