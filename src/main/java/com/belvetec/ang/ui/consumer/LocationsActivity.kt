package com.belvetec.ang.ui.consumer

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.belvetec.ang.databinding.ActivityLocationsBinding

/** Вкладка «Локации»: выбор сервера. Список и выбор — issue 5. */
class LocationsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLocationsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLocationsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        KonorTabbar.bind(this, KonorTabbar.Tab.LOCATIONS)
    }
}
