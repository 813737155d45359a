package unnamed;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * Получатель видов, которые надо показать поверх родителя и убрать обратно
 */
public interface ViewEventListener {
    void attach(@NonNull View view);

    void detach(@NonNull View view);
}
