// Stand-in for the host platform: the view of an open form.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();
    String getEntityId();
    FormShowParameter getFormShowParameter();
    IDataModel getModel();
    IPageCache getPageCache();
    IFormView getParentView();
    Control getRootControl();
    <T extends Control> T getControl(String key);
    <T> T getService(Class<T> type);
    void addCustomControls(String... keys);
    void setVisible(Boolean visible, String... keys);
    void setEnable(Boolean enable, String... keys);
    void setEnable(Boolean enable, int row, String... keys);
    void setFormTitle(LocaleString title);
    void updateView(String key);
    void showForm(FormShowParameter parameter);
    void showMessage(String msg);
    void showMessage(String msg, String detail, MessageTypes type);
    void showErrMessage(String detail, String msg);
    void showTipNotification(String msg);
    void showErrorNotification(String msg);
    void showSuccessNotification(String msg);
    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);
    void download(String url);
    void returnDataToParent(Object data);
    void close();
}
