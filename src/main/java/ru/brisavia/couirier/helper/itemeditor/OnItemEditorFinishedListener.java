package ru.brisavia.couirier.helper.itemeditor;

//результат завершения редактирования: были изменения или ничего не редактировали
public interface OnItemEditorFinishedListener {
    /**
     * Called after the dialog is dismissed; true when some position differs from its original.
     */
    public void onItemEditorFinished(boolean isChanged);
}
