/*
 * Forwards attach and detach events for a view to the inherited host, adding it as a child or
 * removing it. obtain looks up the holder for a parent group and casts it, throwing
 * ClassCastException if that holder is another subclass.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.ViewGroup;

@RequiresApi(14)
public class AttachHolder extends ViewHolderBase implements ViewEventListener {
    public AttachHolder(Context context, ViewGroup parent, View view) {
        super(context, parent, view);
    }

    public static AttachHolder obtain(ViewGroup parent) {
        return (AttachHolder) ViewHolderBase.fromParent(parent);
    }

    @Override
    public void attach(@NonNull View view) {
        host.addChild(view);
    }

    @Override
    public void detach(@NonNull View view) {
        host.removeChild(view);
    }
}
