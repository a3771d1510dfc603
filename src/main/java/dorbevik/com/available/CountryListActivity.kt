/*
 * Shows countries with their dialing codes and flags, and returns the tapped country's code to the
 * caller as the activity result. onCreate wires the list and starts CountriesListTask, which shows
 * a busy overlay, loads the countries in the background, then stores them and calls
 * getCountryFlags on the UI thread. getCountryFlags downloads each flag in a background thread
 * into mapFlagImages and refreshes the list once at the end. Rows read both countriesList and
 * mapFlagImages when bound, so they first appear without flags and gain them after the refresh.
 */
package dorbevik.com.available

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.BufferedInputStream
import java.net.URL
import java.util.Collections

import dorbevik.com.available.ServerDataModels.AppCountryDetail
import dorbevik.com.available.ServerDataModels.AvailableDataModel
import dorbevik.com.available.Utility.showErrorDialog

class CountryListActivity : AppCompatActivity()
{

    /**
     * Replaced whole on the UI thread once the task finishes; until then the adapter reports zero
     * rows.
     */
    var countriesList = listOf<AppCountryDetail>()

    /**
     * Keyed by country name (two countries can share a dialing code), so rows look up flags by name
     * rather than position; it is filled from a background thread and read on the UI thread, so it
     * is synchronized.
     */
    var mapFlagImages: MutableMap<String, Bitmap> = Collections.synchronizedMap(mutableMapOf())


    public override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_country_list)



        findViewById<RecyclerView>(R.id.countriesRecyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.countriesRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.countriesRecyclerView).adapter = CountriesTableAdapter()


        findViewById<ImageButton>(R.id.backButton).setOnClickListener {

            finish()
        }


        CountriesListTask().execute()
    }


    private fun getCountryFlags()
    {

        // Flags are fetched one after another in a single pass over the list held when this
        // starts.
        AsyncTask.execute {

            countriesList.forEach {

                try
                {
                    val url  = URL(it.flagImageUrl)
                    val inStream = BufferedInputStream(url.openStream())
                    // The use block closes the stream even if decoding throws.
                    mapFlagImages[it.name] = inStream.use { stream -> BitmapFactory.decodeStream(stream) }
                }
                catch (ex: Exception)
                {
                    // a country without a loadable flag is shown without one
                }
            }

            // One refresh after all downloads, not one per flag, so flags appear together.
            runOnUiThread {



                findViewById<RecyclerView>(R.id.countriesRecyclerView).adapter?.notifyDataSetChanged()
            }

        }

    }



    inner class CountriesTableAdapter : RecyclerView.Adapter<CountriesTableAdapter.ViewHolder>()
    {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
        {

            fun setData(appCountry: AppCountryDetail)
            {

                itemView.findViewById<TextView>(R.id.countryNameTV).text = appCountry.name

                itemView.findViewById<TextView>(R.id.countryCodeTV).text = "+"+appCountry.code.toString()

                // Cleared first because a recycled row would otherwise keep the previous country's
                // flag when this one has none yet.
                itemView.findViewById<ImageView>(R.id.flagImageView).setImageDrawable(null)



                itemView.setOnClickListener {

                    val intent = Intent()

                    // The caller reads the chosen code from the "selectedCountryCode" extra.
                    intent.putExtra("selectedCountryCode", appCountry.code)

                    setResult(AppCompatActivity.RESULT_OK, intent)

                    finish()
                }



                mapFlagImages[appCountry.name]?.let {


                    itemView.findViewById<ImageView>(R.id.flagImageView).setImageBitmap(  it )
                }



            }
        }

        override fun getItemCount(): Int
        {
            return countriesList.count()
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int)
        {
            holder.setData( countriesList.get(position))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : ViewHolder
        {

            // Rows are inflated with the activity's base context.
            val view = LayoutInflater.from( this@CountryListActivity.baseContext).inflate(R.layout.layout_country_list_row, parent, false)

            return ViewHolder(view)
        }
    }





    private inner class CountriesListTask : AsyncTask<Long, Void, Array<AppCountryDetail>?>()
    {

        /**
         * Set on the background thread and read in onPostExecute on the UI thread to choose
         * between the error dialog and showing the list.
         */
        var ex: Exception? = null


        override fun onPreExecute()
        {
            findViewById<FrameLayout>(R.id.busyView).visibility = View.VISIBLE

        }


        override fun doInBackground(vararg params: Long?): Array<AppCountryDetail>?
        {

            var countriesList : Array<AppCountryDetail>? = null

            try
            {
                countriesList = AvailableDataModel.getAppCountries()

            }
            catch (ex: Exception)
            {

                this.ex = ex
            }



            return countriesList

        }



        override fun onPostExecute(countriesList: Array<AppCountryDetail>?)
        {

            if ( findViewById<FrameLayout>(R.id.busyView) == null ) return

            findViewById<FrameLayout>(R.id.busyView).visibility = View.INVISIBLE

            if (ex != null)
            {
                // On error the method returns here, so no flags are fetched.
                showErrorDialog(this@CountryListActivity, ex?.message ?: "")

                return
            }


            if (countriesList != null)
            {
                this@CountryListActivity.countriesList = countriesList.toMutableList()

                findViewById<RecyclerView>(R.id.countriesRecyclerView).adapter?.notifyDataSetChanged()
            }



            // This also runs when the result is null, then walking over the list already held.
            getCountryFlags()

        }
    }

}
