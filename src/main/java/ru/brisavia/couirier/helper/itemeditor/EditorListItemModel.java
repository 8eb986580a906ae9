package ru.brisavia.couirier.helper.itemeditor;

import ru.brisavia.couirier.model.OrderPositionModel;

//полностью повторяем OrderPositionModel
//заменяем количество ед. товара: в OrderPositionModel mQuantity неизменяемый, тут будет изменяться
public class EditorListItemModel extends OrderPositionModel {

    /**
     * Lowest quantity the minus button can reach. A position is removed by setting active to 0,
     * never by quantity 0.
     */
    public static final int MIN_COUNT = 1;

    private int mCurrentQuantity;
    private int mMinQuantity = MIN_COUNT;

    //у изменяемого mActive меняется активность товара 1/0
    //значение mActive изначального mOrderPositionModel пригодится для сравнения
    private int mCurrentActive;

    //значит сразу выставляем активность товара, которая пришла с объекта OrderPositionModel для которого конструируется EditorListItemModel
    public EditorListItemModel(int id, int orderId, String name, int quantity, double price, int active, double weight) {
        // The current values start equal to the originals kept by the superclass, so isChanged
        // stays false until the user edits.
        super(id, orderId, name, quantity, price, active, weight);
        mCurrentActive = active;
        mCurrentQuantity = quantity;
    }

    public int getCurrentQuantity() {
        return mCurrentQuantity;
    }

    public void setCurrentQuantity(int currentQuantity) {
        mCurrentQuantity = currentQuantity;
    }

    public int getMinQuantity() {
        return mMinQuantity;
    }

    public int getCurrentActive() {
        return mCurrentActive;
    }

    //будет меняться активность (чекбоксом, в адаптере)
    public void setCurrentActive(int active) {
        mCurrentActive = active;
    }

    //если какой-то товар в списке имел изменения, он возвратит TRUE (возможность сохранения изменений по нажатию "ок")
    public boolean isChanged() {
        // Compares against the superclass values, which never change here. Example: original
        // quantity 3 lowered to 2 gives true; raised back to 3 with the same active gives false
        // again.
        return mCurrentQuantity != getQuantity()
                || mCurrentActive != getActive();
    }
}
