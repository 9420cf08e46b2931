package com.zoho.accounts.zohoaccounts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

// Fetches the token on the IO dispatcher and delivers it to the callback on the main thread
suspend fun CoroutineScope.fetchAndSendToken(iamOAuth2SDKImpl: IAMOAuth2SDKImpl, accountsHandler: AccountsHandler?, user: UserData, iamTokenCallback: IAMTokenCallback?){
    // The token call runs off the main thread; a null handler yields a null token, which is still
    // delivered.
    val iamToken = async(Dispatchers.IO) { accountsHandler?.internalGetToken(user, false, false) }.await()
    // Callback delivery is switched to the main dispatcher only after the IO fetch completes.
    withContext(Dispatchers.Main){
        iamOAuth2SDKImpl.sendTokenToApp(iamToken, iamTokenCallback)
    }
}
