// Stand-in for the application platform (kd.bos): parameters for showing a list form.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** 列表打开参数。 */
public class ListShowParameter extends FormShowParameter {

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String selectedEntity;

    public void setSelectedEntity(String selectedEntity) {
        this.selectedEntity = selectedEntity;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
