/*
 * Kinds of commands the printer consumer thread can queue and dispatch.
 */
package ru.brisavia.qsprinter;

public enum QSMessageType {
    Unknown,
    SearchForDevice,
    Connect,
    Disconnect,
    PrintText,
    PrintImage
}
