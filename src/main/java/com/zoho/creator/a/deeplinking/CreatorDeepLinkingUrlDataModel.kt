/*
 * Pairs a parsed open-URL result with the URL scheme it came from.
 */
package com.zoho.creator.a.deeplinking

import com.zoho.creator.ui.base.OpenUrlUtil

class CreatorDeepLinkingUrlDataModel(
    urlScheme: URLScheme,
    val urlInfo: OpenUrlUtil.BaseUrlInfo
) : DeepLinkingUrlDataModel
