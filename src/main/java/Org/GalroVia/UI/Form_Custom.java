package Org.GalroVia.UI;

import cn.nukkit.Player;
import cn.nukkit.form.element.Element;
import cn.nukkit.form.window.FormWindowCustom;

import java.util.HashMap;

/**
 * 自定义表单, 元素以键名添加, 以键名读取回答
 */
public class Form_Custom extends FormWindowCustom {

    private final HashMap<String, Integer> keys = new HashMap<>();
    private Runnable submit;

    public Form_Custom(String title) {
        super(title);
    }

    /**
     * 添加元素
     * @param key 键名(可重复, 重复时以最后添加的为准)
     * @param e 元素
     */
    public void add(String key, Element e) {
        // The index is read before addElement, so it is the slot the new element takes. A repeated
        // key then points at the later element.
        keys.put(key, getElements().size());
        addElement(e);
    }

    /**
     * 获取回答
     * @param key 键名
     * @return 下拉框和步进滑块为选项文字, 输入框为文字, 开关为 Boolean
     */
    public Object getRes(String key) {
        // The key must have been added. For an unknown key keys.get gives null, and unboxing it to
        // int throws NullPointerException.
        return getResponse().getResponse(keys.get(key));
    }

    public void setSubmit(Runnable submit) {
        this.submit = submit;
    }

    public Runnable getSubmit() {
        return submit;
    }

    /**
     * 向玩家显示表单
     */
    public void asyncShow(Player p) {
        p.showFormWindow(this);
    }
}
