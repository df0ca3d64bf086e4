/*
 * Shows a phone image, and tapping it starts the wearable ConfirmationActivity with its
 * open-on-phone animation. Nothing is sent to the phone from this fragment itself.
 */
package org.cylerix.dk.redfeed;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.wearable.activity.ConfirmationActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class SendDeviceFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_send_phone, container, false);
        ImageView ivPhone = (ImageView) root.findViewById(R.id.fragment_send_phone_iv_phone);
        ivPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ConfirmationActivity.class);
                intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.OPEN_ON_PHONE_ANIMATION);
                // ConfirmationActivity plays the animation and closes itself; this fragment does
                // not read the returned result.
                startActivityForResult(intent, 0);
            }
        });
        return root;
    }
}
