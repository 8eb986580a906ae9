package ru.brisavia.couirier.helper.itemeditor;

/**
 * Called after each plus or minus click and each checkbox state change.
 */
public interface OnItemChangedListener {
    //передаем EditorListItemModel, чтобы можно было сравнить с исходным mOrderPositionModel (активность, количество)
    public void onItemChanged(EditorListItemModel itemModel);
}
