/*
 * Stand-in for the Bluetooth stack's side of a remote device: Robolectric's ShadowBluetoothDevice,
 * with bonding that sends the bond broadcasts (BONDING, then BONDED; BOND_NONE when the bond is
 * removed) and keeps the adapter's bonded list, and a connectGatt that opens the link at once.
 */
package obverix.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.HashSet;
import java.util.Set;

@Implements(BluetoothDevice.class)
public class ShadowDrawerDevice extends ShadowBluetoothDevice
{
    @RealObject private BluetoothDevice m_RealDevice;


    /** Only a drawer that is on takes a bond; it is BONDED one looper turn after BONDING. */
    @Implementation
    @Override
    protected boolean createBond()
    {
        CashDrawer drawer = CashDrawer.at(this.m_RealDevice.getAddress());

        if((drawer == null) || !drawer.isOn || (this.getBondState() != BluetoothDevice.BOND_NONE))
        {
            return false;
        }
        this.changeBond(BluetoothDevice.BOND_BONDING);
        new Handler(Looper.getMainLooper()).post(() -> this.changeBond(BluetoothDevice.BOND_BONDED));
        return true;
    }


    @Implementation
    @Override
    protected boolean removeBond()
    {
        if(this.getBondState() == BluetoothDevice.BOND_NONE)
        {
            return false;
        }
        this.changeBond(BluetoothDevice.BOND_NONE);
        return true;
    }


    private void changeBond(int iState)
    {
        int iPrevious = this.getBondState();
        ShadowBluetoothAdapter oAdapter = Shadow.extract(CashDrawer.adapter());
        Set<BluetoothDevice> bonded = new HashSet<>(CashDrawer.adapter().getBondedDevices());

        this.setBondState(iState);
        if(iState == BluetoothDevice.BOND_BONDED) bonded.add(this.m_RealDevice);
        else bonded.remove(this.m_RealDevice);
        oAdapter.setBondedDevices(bonded);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, this.m_RealDevice)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, iState)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, iPrevious));
    }


    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback)
    {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        gatt.connect();
        return gatt;
    }
}
