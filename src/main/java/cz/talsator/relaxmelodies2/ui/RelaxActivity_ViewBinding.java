/*
 * Fills RelaxActivity's svetluska, title and background fields by looking up their ids in the
 * source view and casting each to its type. Butter Knife's required lookup throws if a view is
 * missing or has another type, so the layout must hold all three.
 */
package cz.talsator.relaxmelodies2.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cz.talsator.relaxmelodies2.R;

public class RelaxActivity_ViewBinding implements Unbinder {

    private RelaxActivity target;

    public RelaxActivity_ViewBinding(RelaxActivity target, View source) {
        this.target = target;
        target.svetluska = Utils.findRequiredViewAsType(source, R.id.svetluska, "field 'svetluska'", SvetluskaView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.background = Utils.findRequiredViewAsType(source, R.id.background, "field 'background'", ImageView.class);
    }
}
