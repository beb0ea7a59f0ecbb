package unnamed

import com.selnevia.storysaver.R

/**
 * The view ids the code looks up, read as ViewIds.Id.x (or Id.x / Ids.x through an import).
 */
object ViewIds {
    object Id {
        const val btn = R.id.btn
        const val btnBack = R.id.btnBack
        const val btnCancel = R.id.btnCancel
        const val btnCheckUpdate = R.id.btnCheckUpdate
        const val btnClose = R.id.btnClose
        const val btnContainer = R.id.btnContainer
        const val btnDelete = R.id.btnDelete
        const val btnDownload = R.id.btnDownload
        const val btnFavorite = R.id.btnFavorite
        const val btnFeed = R.id.btnFeed
        const val btnHowToUse = R.id.btnHowToUse
        const val btnIg = R.id.btnIg
        const val btnItem = R.id.btnItem
        const val btnLater = R.id.btnLater
        const val btnMenu = R.id.btnMenu
        const val btnNext = R.id.btnNext
        const val btnNo = R.id.btnNo
        const val btnOk = R.id.btnOk
        const val btnOpenInsta = R.id.btnOpenInsta
        const val btnPrivacy = R.id.btnPrivacy
        const val btnRepost = R.id.btnRepost
        const val btnSelect = R.id.btnSelect
        const val btnShare = R.id.btnShare
        const val btnSignFb = R.id.btnSignFb
        const val btnSignInsta = R.id.btnSignInsta
        const val btnStart = R.id.btnStart
        const val btnStory = R.id.btnStory
        const val btnSubmit = R.id.btnSubmit
        const val btnTrigger = R.id.btnTrigger
        const val btnTryAgain = R.id.btnTryAgain
        const val btnUser = R.id.btnUser
        const val btnView = R.id.btnView
        const val btnYes = R.id.btnYes
        const val checkbox = R.id.checkbox
        const val imv = R.id.imv
        const val imvBg = R.id.imvBg
        const val imvContainer = R.id.imvContainer
        const val imvFavorite = R.id.imvFavorite
        const val imvHeart = R.id.imvHeart
        const val imvInfo = R.id.imvInfo
        const val imvLogo = R.id.imvLogo
        const val imvSoundOff = R.id.imvSoundOff
        const val imvSoundOn = R.id.imvSoundOn
        const val imvThumb = R.id.imvThumb
        const val imvThumbUser = R.id.imvThumbUser
        const val imvType = R.id.imvType
        const val indicator = R.id.indicator
        const val layoutDownload = R.id.layoutDownload
        const val lineTabLayout = R.id.lineTabLayout
        const val llConnectError = R.id.llConnectError
        const val llHighlight = R.id.llHighlight
        const val llHighlightContainer = R.id.llHighlightContainer
        const val llLogin = R.id.llLogin
        const val llNoItem = R.id.llNoItem
        const val llStart = R.id.llStart
        const val pgbBuffer = R.id.pgbBuffer
        const val pgbLoading = R.id.pgbLoading
        const val ratingBar = R.id.ratingBar
        const val rcvContainer = R.id.rcvContainer
        const val rcvItemsHighlight = R.id.rcvItemsHighlight
        const val rcvPreview = R.id.rcvPreview
        const val rlAdContainer = R.id.rlAdContainer
        const val rlContainer = R.id.rlContainer
        const val rlSelectMode = R.id.rlSelectMode
        const val rlSelected = R.id.rlSelected
        const val rlThumb = R.id.rlThumb
        const val rlThumbUser = R.id.rlThumbUser
        const val rlUser = R.id.rlUser
        const val swipeRefresh = R.id.swipeRefresh
        const val txt = R.id.txt
        const val txtAppVersion = R.id.txtAppVersion
        const val txtCaption = R.id.txtCaption
        const val txtContent = R.id.txtContent
        const val txtDownload = R.id.txtDownload
        const val txtDuration = R.id.txtDuration
        const val txtItemCount = R.id.txtItemCount
        const val txtLikes = R.id.txtLikes
        const val txtLocation = R.id.txtLocation
        const val txtNameUser = R.id.txtNameUser
        const val txtNumberDownload = R.id.txtNumberDownload
        const val txtTime = R.id.txtTime
        const val txtTitle = R.id.txtTitle
        const val txtUserName = R.id.txtUserName
        const val txtViewNumber = R.id.txtViewNumber
        const val videoContainer = R.id.videoContainer
        const val viewStatusBar = R.id.viewStatusBar
        const val vpgHistory = R.id.vpgHistory
        const val vpgStories = R.id.vpgStories
        const val vpgTip = R.id.vpgTip
        const val webInsta = R.id.webInsta
    }
}
