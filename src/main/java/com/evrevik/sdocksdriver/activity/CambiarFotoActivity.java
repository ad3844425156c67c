package com.evrevik.sdocksdriver.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.evrevik.sdocksdriver.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picks a picture and uploads it as the driver's profile photo, under the driver's "imagen" name.
 */
public class CambiarFotoActivity extends AppCompatActivity {
    private static final String TAG = CambiarFotoActivity.class.getSimpleName();
    public static String MISDATOS = "MisDatos";
    private ImageView imageView;
    private Button btnElegir, btnSubir;
    private Bitmap bitmap;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cambiar_foto);
        imageView = findViewById(R.id.imageView);
        btnElegir = findViewById(R.id.btnElegir);
        btnSubir = findViewById(R.id.btnSubir);

        btnElegir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, Utils.REQCODE);
            }
        });

        // Enabled once a picture has been read (onActivityResult).
        btnSubir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadBitmap();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Utils.REQCODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
                imageView.setImageBitmap(bitmap);
                btnSubir.setEnabled(bitmap != null);
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void uploadBitmap() {
        final SharedPreferences mispreferencias = getSharedPreferences(MISDATOS, Context.MODE_PRIVATE);
        String imagen = mispreferencias.getString("imagen", "");
        if (imagen.isEmpty()) {
            imagen = mispreferencias.getString("unique_id", "") + ".jpg";
        }
        final String nombre = imagen;

        dialog = ProgressDialog.show(CambiarFotoActivity.this, "Uploading Picture", "Please, wait...", true);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        String encodeimage = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Utils.imageName, nombre);
            jsonObject.put(Utils.image, encodeimage);
        } catch (JSONException e) {
            Log.e("JSONObject Here", e.toString());
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utils.urlUpload, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("Message from server", response.toString());
                        dialog.dismiss();
                        mispreferencias.edit().putString("imagen", nombre).apply();
                        // The photo keeps its name: drop Glide's cached copy so the profile loads the new one.
                        Glide.get(getApplicationContext()).clearMemory();
                        new Thread() {
                            @Override
                            public void run() {
                                Glide.get(getApplicationContext()).clearDiskCache();
                            }
                        }.start();
                        Toast.makeText(CambiarFotoActivity.this, response.optString("message", response.toString()), Toast.LENGTH_LONG).show();
                        startActivity(new Intent(CambiarFotoActivity.this, MainActivityDriver.class));
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Message from server", error.toString());
                dialog.dismiss();
                Toast.makeText(CambiarFotoActivity.this, error.toString(), Toast.LENGTH_LONG).show();
            }
        });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonObjectRequest);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
    }
}
