// Stand-in for the OpenVPN engine library: the bound VPN service; the engine itself runs in i.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class OpenVPNService extends Service {

    /** The management part of the service. */
    public interface Management {
        /** Stops the VPN. */
        void b(boolean replaceConnection);
    }

    public class d extends Binder {
        public OpenVPNService a() {
            return OpenVPNService.this;
        }
    }

    private final IBinder binder = new d();

    private final Management management = new Management() {
        @Override
        public void b(boolean replaceConnection) {
            i.stop(OpenVPNService.this);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public Management r() {
        return management;
    }
}
