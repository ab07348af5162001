/*
 * Callback interface that receives a boolean checked state when it changes.
 */
package norsavio.hym3.community.event;

public interface OnChangedCheckedStateEventListener {
    void onCheck(boolean stateValue);
}
