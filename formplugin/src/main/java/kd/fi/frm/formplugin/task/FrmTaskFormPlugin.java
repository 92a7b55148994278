/*
 * Fills elapsed-time text on a task form's header and on its plan and rule entries once data is
 * bound, and recomputes the rule entry whenever a plan row is clicked. Values are written between
 * beginInit and endInit, and the data-changed flag is then cleared, so these derived fields do not
 * leave the form looking edited.
 */
package kd.fi.frm.formplugin.task;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.frm.common.util.DateUtil;

public class FrmTaskFormPlugin extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        // The listener captures model and view here because it runs later, on each row click.
        EntryGrid planEntry=this.getControl("planentry");
        IDataModel model=this.getModel();
        IFormView view=this.getView();
        planEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                getModel().beginInit();
                // A plan-row click can change which rule rows are shown, so only the rule entry's
                // elapsed times are recomputed and refreshed.
                calculateEntrySpendTime("ruleentry","detailbegin","detailend","detaitime");
                getModel().endInit();
                view.updateView("ruleentry");
                model.setDataChanged(false);
            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getModel().beginInit();
        calculateSpendTime(getModel().getDataEntity(),"begintime","endtime","timespentdesc");
        //任务计划日志
        calculateEntrySpendTime("planentry","entrybegin","entryend","entrytime");
        calculateEntrySpendTime("ruleentry","detailbegin","detailend","detaitime");
        getModel().endInit();
        // Each container whose values were set is refreshed separately, since updates made during
        // init are not redrawn by themselves.
        getView().updateView("fs_baseinfo");
        getView().updateView("planentry");
        getView().updateView("ruleentry");
        getModel().setDataChanged(false);
    }

    private void calculateEntrySpendTime(String entryName,String beginField,String endField,String spendField){
        DynamicObjectCollection entryRows=getModel().getEntryEntity(entryName);
        // A null or empty entry leaves nothing to compute.
        if(entryRows==null||entryRows.size()==0){
            return;
        }
        for (DynamicObject row : entryRows) {
            calculateSpendTime(row,beginField,endField,spendField);
        }
    }

    /**
     * A missing begin or end time is replaced by the current time, so an unfinished task shows the
     * time elapsed so far and a row with neither time shows about zero.
     */
    private void calculateSpendTime(DynamicObject dynamicObject,String beginField,String endField,String spendField){

        Date startTime;
        if(dynamicObject.getDate(beginField)!=null){
            startTime=dynamicObject.getDate(beginField);
        }else{
            startTime=new Date();
        }
        Date endTime;
        if(dynamicObject.getDate(endField)!=null){
            endTime=dynamicObject.getDate(endField);
        }else{
            endTime=new Date();
        }
        dynamicObject.set(spendField,DateUtil.getPeriodStr(startTime,endTime));
    }
}
