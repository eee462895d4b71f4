/*
 * Shows one product picture inside a box, either a local drawable or an image fetched by Coil from
 * a URL. The alias parameters are first folded into one address, one drawable and one scale. A
 * drawable always takes priority over the address. While a remote image loads or fails, a
 * placeholder is drawn if allowed. By default the box fills the width and keeps a fixed aspect
 * ratio.
 */
package com.brabefen.luna.ui.common

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroImagePlaceholder

/**
 * Displays a product image loaded from [imageUrl]
 *
 * @param drawableRes If provided, will override the implicit 'imageUrl' and display this local drawable as a product image
 */
@Composable
fun ProductImage(
    modifier: Modifier = Modifier,
    imageUrl: String? = null,
    @DrawableRes drawableRes: Int? = null,
    scale: ContentScale = ContentScale.Fit,
    useAspectRatio: Boolean = true,
    // The other names callers give the image address, the placeholder drawable and the scale.
    url: String? = null, productImageUrl: String? = null, imageLink: String? = null, @DrawableRes defaultImageId: Int? = null,
    @DrawableRes imageRes: Int? = null,
    contentScale: ContentScale? = null,
    productImage: String? = null, image: String? = null,
    // False: nothing is drawn while the image loads or when it can't be had.
    showPlaceholder: Boolean = true,
) {
    // The first non-null alias wins, in this order. For example, with imageUrl null, url "a" and
    // image "b", the address is "a". If every alias is null, the address stays null.
    val imageUrl = imageUrl ?: url ?: productImageUrl ?: imageLink ?: productImage ?: image
    val drawableRes = drawableRes ?: defaultImageId ?: imageRes
    // contentScale overrides scale only when it is non-null, and it only affects the remote image,
    // because the drawable branch always uses Fit.
    val scale = contentScale ?: scale
    // The ratio is width over height, so a 320-wide box becomes 204.8 tall. The caller's modifier
    // comes first in the chain, with these two applied after it.
    val modifierToUse = if (useAspectRatio) {
        modifier
            .fillMaxWidth()
            .aspectRatio(1.5625f)
    } else {
        modifier
    }
    
    Box(modifierToUse, contentAlignment = Alignment.TopStart) {
        if (drawableRes != null) {
            Image(
                painter = painterResource(id = drawableRes),
                contentDescription = stringResource(id = R.string.description_device_icon),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
        // This is the alternative to the drawable branch above, so exactly one of the two renders.
        if (drawableRes == null) {
            // The same address serves as both the memory and disk cache key, so repeated requests
            // for one URL reuse the cached entries.
            SubcomposeAsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(imageUrl)
                    .memoryCacheKey(imageUrl)
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .diskCacheKey(imageUrl)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .build(),
                contentDescription = stringResource(id = R.string.description_device_icon),
            ) {
                val state = painter.state
                // Only the Loading and Error states get the placeholder. Every other state,
                // including success, draws the loaded content at the chosen scale.
                if (state is AsyncImagePainter.State.Loading || state is AsyncImagePainter.State.Error) {
                    if (showPlaceholder) PelneTroImagePlaceholder(Modifier.fillMaxSize())
                } else {
                    SubcomposeAsyncImageContent(modifier = Modifier.fillMaxSize(), contentScale = scale)
                }
            }
        }
    }
}
