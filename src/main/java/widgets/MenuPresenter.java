/*
 * dismissOverflow does nothing when overflowPopup is null or already hidden, so it can be called
 * at any time.
 */
package widgets;

import android.widget.PopupWindow;

public class MenuPresenter {
    public PopupWindow overflowPopup;

    /**
     * Closes the overflow popup if one shows.
     */
    public void dismissOverflow() {
        if (overflowPopup != null && overflowPopup.isShowing()) {
            overflowPopup.dismiss();
        }
    }
}
