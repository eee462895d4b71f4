package com.brabefen.luna.iam

internal class CampaignClickHandler(
    private val onCampaignSelected: (String, String) -> Unit,
    private val campaign: Campaign,
) : (String) -> Unit {
    override fun invoke(p1: String) = onCampaignClicked(p1)

    private fun onCampaignClicked(url: String) {
        // Passes the campaign's own id and linkUrl to the selection callback.
        onCampaignSelected(campaign.id, campaign.linkUrl)
    }
}
