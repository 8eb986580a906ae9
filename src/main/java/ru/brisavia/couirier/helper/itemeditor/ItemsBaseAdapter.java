/*
 * Binds each EditorListItemModel to one row of the item-editor list: its name, current quantity,
 * plus and minus buttons and an active checkbox. Clicks and toggles write straight into the shared
 * model objects, redraw the list and report the changed item through OnItemChangedListener. The
 * count can move only between MIN_COUNT and the item's original quantity, and both buttons are
 * locked while the item is inactive.
 */
package ru.brisavia.couirier.helper.itemeditor;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import ru.brisavia.couirier.R;
import ru.brisavia.couirier.helper.TextViewHelper;

public class ItemsBaseAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    /**
     * Kept as passed, not copied, so edits made here are the edits the list's owner later reads
     * and serializes.
     */
    private List<EditorListItemModel> mItems;
    /**
     * Must be set before the first click or toggle, because both handlers call it without a null
     * check.
     */
    private OnItemChangedListener mOnItemChangedListener;

    public ItemsBaseAdapter(Context context, List<EditorListItemModel> objects) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mItems = objects;
    }

    public void setOnItemChangedListener(OnItemChangedListener onItemChangedListener) {
        mOnItemChangedListener = onItemChangedListener;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int index) {
        return mItems.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The row id is just the position.
        return index;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {

        // A recycled row keeps the last row's state, so every text, enablement and checkbox state
        // below is set again on each call.
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.item_editor_dialog_scroll_item, null);
        }

        final EditorListItemModel editorListItemModel = mItems.get(index);

        //определяем текст
        final TextView tvItemName = (TextView) view.findViewById(R.id.tv_item_name);
        tvItemName.setText(editorListItemModel.getName());

        //определяем текст
        final TextView tvItemQuantity = (TextView) view.findViewById(R.id.tv_item_quantity);
        tvItemQuantity.setText(Integer.toString(editorListItemModel.getCurrentQuantity()));

        //начальные установки кнопок +, -
        final Button btnMinus = (Button) view.findViewById(R.id.btn_minus_item_quantity);
        final Button btnPlus = (Button) view.findViewById(R.id.btn_plus_item_quantity);

        // Plus stays off once the current count reaches the original quantity, so the count can go
        // down and back up but never above the ordered amount. For example, original 3 and current
        // 3 gives plus off and minus on.
        if (editorListItemModel.getCurrentQuantity() >= editorListItemModel.getQuantity()) {
            btnPlus.setEnabled(false);
        } else {
            btnPlus.setEnabled(true);
        }

        // Minus is off at MIN_COUNT (1) or below. Starting from 3, two presses give 1 and turn it
        // off.
        if ((editorListItemModel.getCurrentQuantity()) <= EditorListItemModel.MIN_COUNT) {
            btnMinus.setEnabled(false);
        } else {
            btnMinus.setEnabled(true);
        }

        //в зависимости от нажатой кнопки (уберется единица или добавиться), в объекте EditorListItemModel, количество обновляется
        //в адаптере обновляется текст количества для товара tvItemQuantity.setText(...)
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // One listener serves both buttons and tells them apart by view id.
                switch (view.getId()) {
                    case R.id.btn_minus_item_quantity:
                        //уменьшаем
                        editorListItemModel.setCurrentQuantity(editorListItemModel.getCurrentQuantity() - 1);
                        // This makes the list call getView again, which recomputes the quantity
                        // text and the button enablement from the new count.
                        notifyDataSetChanged();
                        break;

                    case R.id.btn_plus_item_quantity:
                        //увеличиваем
                        editorListItemModel.setCurrentQuantity(editorListItemModel.getCurrentQuantity() + 1);
                        notifyDataSetChanged();
                        break;
                }

                // Runs after either button. In ItemEditor this compares every item again to pick
                // the button label.
                mOnItemChangedListener.onItemChanged(editorListItemModel);
            }
        };

        btnMinus.setOnClickListener(onClickListener);
        btnPlus.setOnClickListener(onClickListener);

        final CheckBox chbActiveItem = (CheckBox) view.findViewById(R.id.chb_is_item_added);

        // Reads the checkbox before it is synced with the model at the end, so this is the state
        // left in the view, whether fresh or recycled.
        if (!chbActiveItem.isChecked()) {
            //блочим +, - сразу, при пришедшем состоянии
            btnMinus.setEnabled(false);
            btnPlus.setEnabled(false);
        }

        // Registered before the setChecked at the end, so that call fires this listener whenever
        // the view's state differs from the model. This applies the strike-through, the button
        // states and the callback again.
        chbActiveItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                //if изменили на чекнуто или наоборот. разблочили/заблочили необходимые кнопки изменений
                //позиция выставилась, или убрана из списка.
                //текущее состояние активности хранится в объекте mEditorListItemModels. меняется в зависимости от чекбокса
                if (!isChecked) {

                    //обновляется состояние(перечеркивание/снятие перечеркивания) TextView
                    TextViewHelper.setTextViewStrike(tvItemName, true);
                    TextViewHelper.setTextViewStrike(tvItemQuantity, true);

                    tvItemName.setPaintFlags(tvItemName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    tvItemQuantity.setPaintFlags(tvItemQuantity.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    btnMinus.setEnabled(false);
                    btnPlus.setEnabled(false);

                    // This 0/1 flag is compared with the original in isChanged and sent as Active
                    // by ItemEditor.
                    editorListItemModel.setCurrentActive(0);

                } else {

                    TextViewHelper.setTextViewStrike(tvItemName, false);
                    TextViewHelper.setTextViewStrike(tvItemQuantity, false);

                    // Same bounds as when the row is bound, applied again when the item is
                    // checked.
                    if (editorListItemModel.getCurrentQuantity() >= editorListItemModel.getQuantity()) {
                        btnPlus.setEnabled(false);
                    } else {
                        btnPlus.setEnabled(true);
                    }

                    if ((editorListItemModel.getCurrentQuantity()) <= EditorListItemModel.MIN_COUNT) {
                        btnMinus.setEnabled(false);
                    } else {
                        btnMinus.setEnabled(true);
                    }
                    editorListItemModel.setCurrentActive(1);
                }

                //установка текущего состояния
                compoundButton.setChecked(isChecked);
                mOnItemChangedListener.onItemChanged(editorListItemModel);
            }
        });

        // Any value other than 1 shows the row as unchecked.
        int active = editorListItemModel.getCurrentActive();

        //в зависимости что пришло, отображаем одинаково с состоянием кнопки (Активен/удален)
        if (active == 1) {
            //ставим чекбокс равно как с пришедшим элементом
            chbActiveItem.setChecked(true);
        } else {
            chbActiveItem.setChecked(false);
        }

        return view;
    }
}
