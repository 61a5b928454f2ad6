/*
 * Binds ServerActivity's @BindView fields by looking up each id in a source view and assigning the
 * result to the matching field; ButterKnife.bind(this) in onCreate uses it. A missing or wrongly
 * typed view throws with a message naming the field. unbind nulls the same fields and may run only
 * once. siriWaveView is not bound here; onCreate finds it with findViewById.
 */
package com.dorlenia;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ServerActivity_ViewBinding implements Unbinder {
  private ServerActivity target;

  @UiThread
  public ServerActivity_ViewBinding(ServerActivity target) {
    // Searches the window's decor view, so the lookups see the whole content layout and must run
    // after setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ServerActivity_ViewBinding(ServerActivity target, View source) {
    this.target = target;

    // Each lookup casts to the declared type; the string names the field in the failure message.
    target.tvIpAdress = Utils.findRequiredViewAsType(source, R.id.tvIpAdress, "field 'tvIpAdress'", TextView.class);
    target.tvLoca = Utils.findRequiredViewAsType(source, R.id.tvLoca, "field 'tvLoca'", TextView.class);
    target.tvGelenBayt = Utils.findRequiredViewAsType(source, R.id.tvGelenBayt, "field 'tvGelenBayt'", TextView.class);
    target.tvGidenBayt = Utils.findRequiredViewAsType(source, R.id.tvGidenBayt, "field 'tvGidenBayt'", TextView.class);
    target.BtnBaglan = Utils.findRequiredViewAsType(source, R.id.BtnBaglan, "field 'BtnBaglan'", Button.class);
    target.tvProtocol = Utils.findRequiredViewAsType(source, R.id.tvProtocol, "field 'tvProtocol'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ServerActivity target = this.target;
    // A second unbind throws, because the target was already cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is detached before the fields are nulled, so a concurrent unbind cannot repeat
    // the work.
    this.target = null;

    target.tvIpAdress = null;
    target.tvLoca = null;
    target.tvGelenBayt = null;
    target.tvGidenBayt = null;
    target.BtnBaglan = null;
    target.tvProtocol = null;
  }
}
