/*
 * Gates actions behind Firebase sign-in and reads profile data about the signed-in user from
 * FirebaseAuth's current user. Sign-in state is checked on each call and never cached, so every
 * getter and property returns what the current user holds at that moment. Name, gender and birth
 * all come from one display-name string, and age is derived from the birth value. Each read-only
 * property calls its matching get function.
 */
package cz.jalmevel.cityguide.utils

import android.content.Context
import com.firebase.ui.auth.AuthUI
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GetTokenResult
import cz.jalmevel.cityguide.NavigationController
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.showYesNoDialog
import cz.jalmevel.et_kutils.toDate
import org.json.JSONObject
import java.util.ArrayList
import java.util.Calendar
import java.util.TreeMap

class FirebaseAuthUtils {
    /**
     * Config values used by getAvailableProviders to pick sign-in providers.
     */
    enum class LoginTypes{
        FACEBOOK,
        GOOGLE,
        EMAIL_LINK
    }

    companion object{
        /**
         * If a user is signed in, runs function right away. Otherwise it shows a yes/no dialog,
         * and its positive callback navigates to the profile-not-verified screen. With a null
         * navigator the dialog still shows, but confirming does nothing.
         */
        fun Context.showLoginOrDoFunc(function: () -> Unit, navigator: NavigationController?) {
            if(!isAuthorized()) {
                val title = getString(R.string.no_authorized_title)
                val message = appContext.getString(R.string.no_authorized_text_rating)
                this.showYesNoDialog(title, message, { dialog, which ->
                    navigator?.navigateToProfileNotVerified()
                })
            }else{
                function()
            }
        }

        /**
         * Same as [showLoginOrDoFunc] on [context].
         */
        @JvmName("showLoginOrDoFuncFor")
        fun showLoginOrDoFunc(context: Context, function: () -> Unit, navigator: NavigationController?) {
            context.showLoginOrDoFunc(function, navigator)
        }

        fun getAvailableProviders(): List<AuthUI.IdpConfig> {
            // The email-link provider needs these settings. They are built on every call, even
            // when that provider is not enabled. handleCodeInApp lets the link open in the app.
            val actionCodeSettings = ActionCodeSettings.newBuilder()
                .setAndroidPackageName(appContext.packageName, true, null)
                .setHandleCodeInApp(true)
                .setUrl(c.deeplinkUrl)
                .build()
            val providers: MutableList<AuthUI.IdpConfig> = ArrayList()
            val loginTypes = c.getFirebaseLoginTypes()
            // If c returns no login types, the result is an empty list. Providers are added in a
            // fixed order: Facebook, Google, then email link.
            if (loginTypes != null) {
                if (loginTypes.contains(LoginTypes.FACEBOOK))
                    providers.add(AuthUI.IdpConfig.FacebookBuilder().setPermissions(listOf("email")).build())
                if (loginTypes.contains(LoginTypes.GOOGLE))
                    providers.add(AuthUI.IdpConfig.GoogleBuilder().build())
                if (loginTypes.contains(LoginTypes.EMAIL_LINK))
                    providers.add(
                        AuthUI.IdpConfig.EmailBuilder()
                            .enableEmailLinkSignIn()
                            .setActionCodeSettings(actionCodeSettings).build())
            }
            return providers
        }


        fun isAuthorized(): Boolean{
            var auth = FirebaseAuth.getInstance()
            var currUser = auth.currentUser
            if (currUser != null) {
                var currUserIdToken = currUser.getIdToken(false)
                currUserIdToken?.addOnCompleteListener ( OnCompleteListener<GetTokenResult> { task ->
                    if (task.isSuccessful()) {
                        var idToken = task.result?.token
                    }
                })
            }
            // The result depends only on whether currentUser is non-null; the token request above
            // does not affect it.
            return FirebaseAuth.getInstance().currentUser != null
        }
        /**
         * Same as [isAuthorized], read as a property.
         */
        val isAuthorized: Boolean
            @JvmName("isAuthorizedValue") get() = isAuthorized()

        // display name has the form "name|{json with gender and birth}"
        fun getJsonByType(type: String):String?{
            var auth = FirebaseAuth.getInstance()
            var currUser = auth.currentUser
            // For example, a display name "Jan|{\"gender\":\"male\"}" gives name "Jan" and gender
            // "male". With no signed-in user, every type returns null.
            var valuesSrc = currUser?.displayName?.split("|");
            if(type == "name") return valuesSrc?.getOrNull(0)
            var values = valuesSrc?.getOrNull(1)

            var valJson: JSONObject? = null
            try{
                // A missing or malformed JSON part throws here. The exception is swallowed and
                // valJson stays null, so gender and birth return null.
                valJson = JSONObject(values?:"")
            }catch (ex: Exception){
                // do nothing
            }
            if(type == "gender" &&  valJson!= null && valJson.has("gender")){
                return valJson.getString("gender")?:"unknown"
            }else if(type == "birth" &&  valJson != null && valJson.has("birth")){
                return valJson.getString("birth")
            }
            // Any type other than name, gender or birth also ends here.
            return null
        }
        fun getEmail(): String?{
            val auth = FirebaseAuth.getInstance()
            var currUser = auth.currentUser
            return currUser?.email
        }
        fun getName(): String?{
            return getJsonByType("name")
        }
        fun getGender(): String?{
            return getJsonByType("gender")
        }
        fun getBirth(): String?{
            return getJsonByType("birth")
        }

        fun getAge():Int?{
            var authBirth = getBirth();
            // Returns null when birth is missing or does not parse with FMT_DD_MM_YYYY.
            authBirth?.toDate(FormatterUtils.FMT_DD_MM_YYYY)?.let{
                val dob: Calendar = Calendar.getInstance()
                val today: Calendar = Calendar.getInstance()
                dob.setTime(it)
                var age: Int = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR)
                // Subtracts one year if this year's birthday has not yet come, judged by day of
                // year. Example: today is day 100 of 2024 and birth is day 150 of 1990, so 34
                // becomes 33.
                if (today.get(Calendar.DAY_OF_YEAR) < dob.get(Calendar.DAY_OF_YEAR)) {
                    age--
                }
                return age
            }
            return null
        }

        // The values above read as properties.
        val availableProviders: List<AuthUI.IdpConfig>
            @JvmName("availableProvidersValue") get() = getAvailableProviders()
        val email: String?
            @JvmName("emailValue") get() = getEmail()
        val name: String?
            @JvmName("nameValue") get() = getName()
        val gender: String?
            @JvmName("genderValue") get() = getGender()
        val birth: String?
            @JvmName("birthValue") get() = getBirth()
        val age: Int?
            @JvmName("ageValue") get() = getAge()
        val genderCategories: TreeMap<String, String>
            @JvmName("genderCategoriesValue") get() = getGenderCategories()

        fun getGenderCategories(): TreeMap<String, String>{
            // Maps stored gender keys to display labels. "unknown" matches the default
            // getJsonByType falls back to. The TreeMap is rebuilt on each call and iterates in key
            // order: female, male, unknown.
            val cat = TreeMap<String,String>()
            cat.put("unknown", "nevybráno")
            cat.put("male", "muž")
            cat.put("female", "žena")
            return cat
        }
    }

}
