/*
 * Holds a list of templates for a RecyclerView with a single selection. Tapping an item selects it
 * and reports the tap to an AdapterView.OnItemClickListener, passing a null parent and an id of 0.
 * Lookups by template index fall back to a default when nothing matches: the first entry, position
 * 0 or index 1. init must run first, because it creates the list that every other method uses.
 */
package me.torrenor.mobilecg.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.adapter.viewholder.TemplateViewHolder;
import me.torrenor.mobilecg.model.TemplateData;

public class TemplateListAdapter extends RecyclerView.Adapter<TemplateViewHolder> {
    private Context context;

    // 模板数据集
    private List<TemplateData> datas;



    // 点击处理方法
    private AdapterView.OnItemClickListener listener;

    /**
     * 实例化方法
     *
     * @param context APP上下文
     * @return 对象实例
     */
    public static TemplateListAdapter getInstance_(Context context) {
        return new TemplateListAdapter(context);
    }

    /**
     * 构造函数
     *
     * @param context APP上下文
     */
    private TemplateListAdapter(Context context) {
        this.context = context;
    }

    /**
     * 初始化
     */
    public void init(AdapterView.OnItemClickListener listener) {
        // The list is created only here, and calling init again discards the current templates.
        datas = new ArrayList<>();
        this.listener = listener;
    }

    /**
     * 设置数据集
     *
     * @param datas 数据集
     */
    public void addAll(List<TemplateData> datas) {
        // Replaces the whole list rather than appending to it.
        this.datas.clear();
        this.datas.addAll(datas);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    @Override
    public void onBindViewHolder(TemplateViewHolder vh, int position) {
        // The selection is updated before the listener runs, so the listener sees the new selected
        // state.
        vh.bind(datas.get(position),() -> {
            selectOne(position);
            if (null != listener) {
                listener.onItemClick(null, vh.itemView, position, 0);
            }

        });
    }

    /**
     * Sets the flag on every template and then redraws the whole list.
     */
    public void setTemplateEnable(boolean enable){
        datas.size();
        for (TemplateData data:datas) {
            data.setEnable(enable);
        }
        notifyDataSetChanged();
    }

    public  TemplateData getOneData(int position){
        return datas.get(position);
    }

    //通过模型的index获取模型，找不到时返回第一个
    public TemplateData getOneDataByIndex(int tIndex){
        for(TemplateData data:datas){
            if(data.getIndex()==tIndex){
                return data;
            }
        }
        // When no template matches, the first one is returned. On an empty list, get(0) throws
        // IndexOutOfBoundsException.
        return datas.get(0);
    }

    //通过index获得模型的位置
    public int getPositionByTemplateIndex(int tIndex){
        for(int i=0;i<datas.size();i++){
            TemplateData data = datas.get(i);
            if(data.getIndex()==tIndex){
                return i;
            }
        }
        // A miss returns 0, the same value as a match at the first position.
        return 0;
    }
    /**
     * 选中一个模板
     *
     * @param position 选中模板的索引
     */
    public void selectOne(int position) {
        // Exactly one entry ends up selected. For example, position 2 in a list of 4 selects item
        // 2 and deselects the others, while an out-of-range position deselects all.
        for (int i=0; i<datas.size(); i++) {
            datas.get(i).setSelect(i==position ? true: false);
        }
        notifyDataSetChanged();
    }
    //通过索引选中某一个模型
    public void selectOneByIndex(int index){
        // Unlike selectOne, this sends no notification, so the view shows the change only after a
        // later refresh.
        for (int i=0; i<datas.size(); i++) {
            TemplateData data = datas.get(i);
            datas.get(i).setSelect(data.getIndex() == index ? true: false);
        }
    }
    /**
     * 修改指定index模板的强度值
     * @param index 模板的index
     * @param strength 强度值
     */
    public void changeTemplateStrength(int index,int strength){
        // If no index matches, p stays 0 and the strength goes to the first template. No
        // notification is sent.
        int p =0;
        for(int i =0;i<datas.size();i++){
            if(datas.get(i).getIndex()==index){
                p=i;
                break;
            }
        }
        datas.get(p).setStrength(strength);

    }

    public int getSelectIndex(){
        for(TemplateData data:datas){
            if(data.isSelect()){
                return data.getIndex();
            }
        }

        // Returns 1 when no template is selected.
        return 1;
    }


    @SuppressLint("InflateParams")
    @Override
    public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        // Inflated without a parent; the lint warning for that is suppressed above.
        View view = LayoutInflater.from(context).inflate(R.layout.solrofen_item_beauty_template, null);
        return new TemplateViewHolder(view);
    }
}
