/*
 * Receives both chosen indices on confirm; overriding onCancel is optional.
 */
package ir.galverex.bazarkamion.userinterface.dialog.twopart;

public abstract class PickerCallback {
    public abstract void onConfirm(int part1, int part2);

    public void onCancel() {
    }
}
