/*
 * Shows the driver's profile: phone number, bank and a round profile photo, all taken from the
 * "MisDatos" preferences, and sends each button to the activity that changes that item.
 * onCreateView reads the saved values and starts the photo load with Glide from a base URL plus
 * the stored image name. onClick dispatches on the view id. Changing the phone number first asks
 * for confirmation, then marks the phone unverified before starting the verification screen.
 */
package com.evrevik.sdocksdriver.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evrevik.sdocksdriver.R;
import com.evrevik.sdocksdriver.activity.CambiarBancoActivity;
import com.evrevik.sdocksdriver.activity.CambiarFotoActivity;
import com.evrevik.sdocksdriver.activity.CambiarPasswordActivity;
import com.evrevik.sdocksdriver.activity.LoginActivity;
import com.evrevik.sdocksdriver.activity.VerificarCelActivity;
import com.evrevik.sdocksdriver.helper.SessionManager;
import com.evrevik.sdocksdriver.other.CircleTransform;

/**
 * Implements the click listener itself so all four buttons share one onClick.
 */
public class PerfilFragment extends Fragment implements View.OnClickListener {
    private EditText editTextId;
    private Button buttonGet;
    private TextView textViewResult;
    private ProgressDialog loading;

    public static String MISDATOS = "MisDatos";

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private SessionManager session;

    private TextView txtCelular, txtBanco;

    private ImageView imgProfile;

    /**
     * Base address for profile photos; the stored "imagen" value is appended to it.
     */
    private String urlProfileImg ="https://service.example/administrar/application/admin/usuarios/";

    private TextView txtFN, txtLN, txtEmail, txtNombreUsuario;

    private OnFragmentInteractionListener mListener;

    private Button btn_password, btn_banco;

    public PerfilFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment PerfilFragment.
     */
    public static PerfilFragment newInstance(String param1, String param2) {
        PerfilFragment fragment = new PerfilFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        // Parameters go into the arguments bundle so onCreate can read them back after recreation.
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_perfil, container, false);

        txtCelular = view.findViewById(R.id.txtCel);
        txtBanco = view.findViewById(R.id.txtBanco);

        imgProfile = view.findViewById(R.id.fotoPerfil);

        Button buttoncambiarfoto = view.findViewById(R.id.buttoncambiarfoto);
        Button buttoncambiarcelular = view.findViewById(R.id.buttoncambiarcelular);
        Button buttoncambiarbanco = view.findViewById(R.id.buttoncambiarbanco);
        btn_password=view.findViewById(R.id.btn_password);

        // Each of these buttons is handled in onClick by its id.
        btn_password.setOnClickListener(this);
        buttoncambiarbanco.setOnClickListener(this);
        buttoncambiarfoto.setOnClickListener(this);
        buttoncambiarcelular.setOnClickListener(this);

        // A key that was never saved returns the placeholder string instead of null.
        SharedPreferences drvSetting = getActivity().getSharedPreferences(MISDATOS, Context.MODE_PRIVATE);

        SharedPreferences.Editor editSetting = drvSetting.edit();

        String email = drvSetting.getString("email","por_defecto@email.com");
        String id_usuario = drvSetting.getString("id_usuario","por_defecto@email.com");
        String nombre = drvSetting.getString("nombre","por_defecto@email.com");
        String tipo_usuario = drvSetting.getString("tipo_usuario", "por_defecto@email.com");
        String imagen = drvSetting.getString("imagen", "por_defecto@email.com");
        String apellidos = drvSetting.getString("apellidos", "por_defecto@email.com");
        // The phone number is stored under the key "tel".
        String celular = drvSetting.getString("tel", "por_defecto@email.com");

        String name = drvSetting.getString("name", "por_defecto@email.com");
        String token = drvSetting.getString("token", "por_defecto@email.com");
        String unique_id = drvSetting.getString("unique_id", "por_defecto@email.com");
        String cel_verificado = drvSetting.getString("cel_verificado", "por_defecto@email.com");

        String banco = drvSetting.getString("banco", "por_defecto@email.com");

        txtCelular.setText(celular);
        txtBanco.setText(banco);

        // For a stored image "a.jpg" this loads base URL + "a.jpg", first as a half-size
        // thumbnail, cross-fades it in, crops it to a circle and keeps both source and result in
        // the disk cache.
        Glide.with(this).load(urlProfileImg+imagen)
                .crossFade()
                .thumbnail(0.5f)
                .bitmapTransform(new CircleTransform(getActivity()))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imgProfile);

        return view;
    }

    private void logoutUser() {
        // Clears the login flag, then opens the login screen.
        session.setLogin(false);
        // Launching the login activity
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Passes the Uri to the host only while a listener is set; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onClick(View view) {
        // Each case starts a different screen; the phone case goes through a confirmation dialog
        // first.
        switch (view.getId()) {
            case R.id.buttoncambiarcelular:
                final AlertDialog.Builder confBuilder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
                confBuilder.setTitle(R.string.app_name);
                confBuilder.setMessage("Do you want to change your phone number ? You will need to verify it again");
                confBuilder.setIcon(R.mipmap.ic_launcher);

                confBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is closed before the preference is changed and the next
                        // screen starts.
                        dialog.dismiss();

                        SharedPreferences drvSetting = getActivity().getSharedPreferences(MISDATOS, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editSetting = drvSetting.edit();

                        // "0" marks the phone as unverified; it is written before the verification
                        // screen starts so that screen sees the change.
                        editSetting.putString("cel_verificado","0");
                        editSetting.apply();

                        Intent i = new Intent(getActivity(), VerificarCelActivity.class);
                        startActivity(i);

                    }
                });

                // Declining only closes the dialog and leaves cel_verificado as it was.
                confBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        return;
                    }
                });

                final AlertDialog confDialog = confBuilder.create();
                confDialog.show();

                break;
            case R.id.buttoncambiarfoto:
                // Photo, bank and password changes open their screens directly, with no
                // confirmation and no result returned here.
                Intent foto = new Intent(getActivity(), CambiarFotoActivity.class);
                startActivity(foto);

                break;
            case R.id.buttoncambiarbanco:
                Intent banco = new Intent(getActivity(), CambiarBancoActivity.class);
                startActivity(banco);

                break;
            case R.id.btn_password:
                Intent password = new Intent(getActivity(), CambiarPasswordActivity.class);
                startActivity(password);
                break;
        }
    }

    public void openDialog1(){
    }

    /**
     * Replaces the frame content without adding to the back stack, so Back does not return to this
     * fragment.
     */
    public void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.frame, fragment);
        transaction.commit();
    }
}
