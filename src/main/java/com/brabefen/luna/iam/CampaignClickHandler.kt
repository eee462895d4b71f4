/*
 * Click handler for one campaign: whatever URL it receives, it reports the campaign's own id and
 * linkUrl to onCampaignSelected.
 */
package com.brabefen.luna.iam

internal class CampaignClickHandler(
    private val onCampaignSelected: (String, String) -> Unit,
    private val campaign: Campaign,
) : (String) -> Unit {
    override fun invoke(url: String) = onCampaignClicked(url)

    private fun onCampaignClicked(url: String) {
        onCampaignSelected(campaign.id, campaign.linkUrl)
    }
}
