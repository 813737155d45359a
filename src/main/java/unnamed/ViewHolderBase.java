/*
 * Keeps one full-size FrameLayout overlay per parent ViewGroup. The overlay holds a reference back
 * to its holder, so fromParent finds an existing holder by scanning the parent's children, with no
 * separate registry.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Держатель слоя поверх родителя: слой (host) - последний дочерний вид родителя,
 * в него добавляются виды, которые рисуются поверх остальных
 */
public class ViewHolderBase {

    protected final Host host;

    public ViewHolderBase(Context context, ViewGroup parent, View view) {
        host = new Host(context, this);
        // MATCH_PARENT on both axes makes the overlay cover the whole parent.
        parent.addView(host, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Держатель слоя родителя; создается при первом обращении
     */
    public static ViewHolderBase fromParent(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof Host)
                return ((Host) parent.getChildAt(i)).holder;
        }
        // With no overlay found, the parent serves as both parent and view of a new AttachHolder,
        // whose construction goes through the constructor above and adds the overlay, so the next
        // call finds it.
        return new AttachHolder(parent.getContext(), parent, parent);
    }

    protected static class Host extends FrameLayout {
        final ViewHolderBase holder;

        Host(Context context, ViewHolderBase holder) {
            super(context);
            this.holder = holder;
        }

        public void addChild(View view) {
            addView(view);
        }

        public void removeChild(View view) {
            removeView(view);
        }
    }
}
