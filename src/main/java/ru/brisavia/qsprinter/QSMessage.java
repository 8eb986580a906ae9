/*
 * Holds one queued printer command: its type and an optional payload.
 */
package ru.brisavia.qsprinter;

public class QSMessage {
    public QSMessageType Type;
    public Object Data;
}
