package ru.brisavia.couirier.helper.itemeditor;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.brisavia.couirier.R;
import ru.brisavia.couirier.model.OrderInfoModel;
import ru.brisavia.couirier.model.OrderPositionModel;
import ru.brisavia.couirier.model.api.IBuildRequestBody;

//реализует логику редактирования товара в заказе
public class ItemEditor implements IBuildRequestBody {

    private Context mContext;
    /**
     * Created by prepareDialog, which must run before showDialog.
     */
    private Dialog mDialogItemEditor;

    //в разметке меняется текст кнопки, в зависимости от изменений товара в заказе
    //Состояния кнопки: режим без изменений, идет ок
    //                  режим сохранения
    private int MODE_WITHOUT_CHANGES = 1;
    private int MODE_WITH_CHANGES = 2;
    private int mEditorMode = MODE_WITHOUT_CHANGES;

    private OrderInfoModel mOrderInfoModel; //модель для которой будет формировать ItemEditor
    private List<EditorListItemModel> mEditorListItemModels = new ArrayList<>();

    //формат строки для отправки на сервер
    private static final String ITEM_FORMAT = "<Id>%d</Id><Name>%s</Name><Quantity>%d</Quantity><Price>%s</Price>" +
            "<Active>%d</Active><Weight>%s</Weight>";

    private OnItemEditorFinishedListener mOnItemEditorFinishedListener;

    //передаем контекст для которого открывается диалоговое окно и объект для которого формируем окно
    public ItemEditor(Context context, OrderInfoModel orderInfo) {
        this.mContext = context;
        this.mOrderInfoModel = orderInfo;
    }

    //загрузка разметки диалогового окна редактирования товара
    public void prepareDialog() {
        mDialogItemEditor = new Dialog(mContext);

        //без заголовков
        mDialogItemEditor.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialogItemEditor.setContentView(R.layout.item_editor_dialog);

        //кнопка сохранения закрытия диалога
        Button btnEditor = (Button) mDialogItemEditor.findViewById(R.id.btnEditor);

        //биндим слушателя кнопки передаем ей полученную ссылку кнопки что все было в адаптере, смогли переименовать уже в процессе прокрутки списка
        setOnClickBtnEditorListener(btnEditor);

        ListView itemsList = (ListView) mDialogItemEditor.findViewById(R.id.items_list_view);

        //перепредставление данных объекта OrderPositionModel в объекте EditorListItemModel
        for (OrderPositionModel orderPositionModel: mOrderInfoModel.getOrderPositionItems()) {
            EditorListItemModel editorListItemModel = new EditorListItemModel(orderPositionModel.getId(),
                    orderPositionModel.getOrderId(),
                    orderPositionModel.getName(),
                    orderPositionModel.getQuantity(),
                    orderPositionModel.getPrice(),
                    orderPositionModel.getActive(),
                    orderPositionModel.getWeight()
            );

            mEditorListItemModels.add(editorListItemModel);
        }

        //в ItemsBaseAdapter передаем список объектов, расширенных EditorListItemModels
        ItemsBaseAdapter itemAdapter = new ItemsBaseAdapter(mContext, mEditorListItemModels);

        //биндим слушатель изменений товаров, обновляющий кнопку btnEditor
        itemAdapter.setOnItemChangedListener(new OnItemChangedListener() {

            @Override
            public void onItemChanged(EditorListItemModel itemModel) {

                //так как ниже в адаптере mOnItemChangedListener.onItemChanged(...) вызывается как при изменении количества,
                //так и при изменении активности (удалении) (+/-, чекбокс). то обновляем текущую кнопку btnEditor
                changeEditorBtn(btnEditor);
            }
        });

        itemsList.setAdapter(itemAdapter);
    }

    //слушатель нажатия на кнопку btnEditor
    private void setOnClickBtnEditorListener(Button btnEditor) {

        btnEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //по сути нажатие на кнопку это окончание работы с диалоговым окном:
                //закрываем диалоговое окно
                mDialogItemEditor.dismiss();

                //смотрим, если при обработке окна хоть 1 товар был изменен, требуем, чтобы он был сохранен
                mOnItemEditorFinishedListener.onItemEditorFinished(mEditorMode == MODE_WITH_CHANGES);
            }
        });
    }

    /**
     * The whole list is scanned, not only the changed item. Reverting one item while another is
     * still changed keeps save mode; reverting all of them returns to accept mode.
     */
    private void changeEditorBtn(Button btnEditor) {
        for (EditorListItemModel item:mEditorListItemModels) {

            if (item.isChanged()) {
                btnEditor.setText(R.string.btn_save);
                mEditorMode = MODE_WITH_CHANGES;

                //если хоть один товар был изменен, возвращаемся, больше искать надобности нет
                return;
            }
        }

        mEditorMode = MODE_WITHOUT_CHANGES;
        btnEditor.setText(R.string.btn_accept);
    }

    public void showDialog(OnItemEditorFinishedListener onItemEditorFinishedListener) {
        this.mOnItemEditorFinishedListener = onItemEditorFinishedListener;
        mDialogItemEditor.show();
    }

    @Override
    public String buildRequestBody() {
        StringBuilder builderArray = new StringBuilder();

        // Every position is sent, changed or not, with its current quantity and active. Example:
        // quantity 3 lowered to 2 is sent as <Quantity>2</Quantity>.
        for (EditorListItemModel itemModel : mEditorListItemModels) {

            // %s on a double prints Double.toString, so price and weight always use a dot whatever
            // the locale; 12.5 becomes <Price>12.5</Price>.
            String itemEntity = String.format(ITEM_FORMAT,
                    itemModel.getId(),
                    escapeXml(itemModel.getName()),
                    itemModel.getCurrentQuantity(),
                    Double.toString(itemModel.getPrice()),
                    itemModel.getCurrentActive(),
                    itemModel.getWeight()
            );

            builderArray.append(String.format("<Entity>%s</Entity>", itemEntity));
        }

        return String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><Data ver=\"1\">%s</Data>",
                builderArray.toString());
    }

    //экранирование спецсимволов XML в тексте элемента
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        // & must be replaced first, otherwise the & inside &lt; and &gt; would be escaped again
        // into &amp;lt;. A null name stays null, and String.format then writes the text null.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
