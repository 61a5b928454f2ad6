/*
 * Fills the nine annotated view fields of ServerListActivity from views found by id under a source
 * view, and nulls them again on unbind. The lookups all happen in the constructor, and unbind
 * undoes them once.
 */
package com.dorlenia;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ServerListActivity_ViewBinding implements Unbinder {
  private ServerListActivity target;

  @UiThread
  public ServerListActivity_ViewBinding(ServerListActivity target) {
    // Uses the window's decor view as the root, so the content view has to be set first, as
    // onCreate does before ButterKnife.bind.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ServerListActivity_ViewBinding(ServerListActivity target, View source) {
    this.target = target;

    // Each lookup fails if the id is missing or the view is of another type; the quoted text names
    // the field in that error.
    target.BtnKayit = Utils.findRequiredViewAsType(source, R.id.BtnKayit, "field 'BtnKayit'", Button.class);
    target.BtnBaglan = Utils.findRequiredViewAsType(source, R.id.BtnBaglan, "field 'BtnBaglan'", Button.class);
    target.username = Utils.findRequiredViewAsType(source, R.id.username, "field 'username'", EditText.class);
    target.password = Utils.findRequiredViewAsType(source, R.id.password, "field 'password'", EditText.class);
    target.RbUdp = Utils.findRequiredViewAsType(source, R.id.RbUdp, "field 'RbUdp'", RadioButton.class);
    target.RbTcp = Utils.findRequiredViewAsType(source, R.id.RbTcp, "field 'RbTcp'", RadioButton.class);
    target.TvBilgi = Utils.findRequiredViewAsType(source, R.id.textView4, "field 'TvBilgi'", TextView.class);
    target.checkboxBaglantiKesme = Utils.findRequiredViewAsType(source, R.id.checkboxBaglantiKesme, "field 'checkboxBaglantiKesme'", CheckBox.class);
    target.checkBoxHatirla = Utils.findRequiredViewAsType(source, R.id.checkBoxHatirla, "field 'checkBoxHatirla'", CheckBox.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ServerListActivity target = this.target;
    // The first unbind clears target, so any later call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.BtnKayit = null;
    target.BtnBaglan = null;
    target.username = null;
    target.password = null;
    target.RbUdp = null;
    target.RbTcp = null;
    target.TvBilgi = null;
    target.checkboxBaglantiKesme = null;
    target.checkBoxHatirla = null;
  }
}
