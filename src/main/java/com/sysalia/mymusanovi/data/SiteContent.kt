package com.sysalia.mymusanovi.data

/** Conteneur de l'ensemble du contenu du site. */
data class SiteContent(
    val services: List<ServiceItem>,
    val faq: List<TextBlock>,
    val about: AboutContent,
    val regions: List<OfferRegion>,
    val family: OfferGroup?,
    val testimonials: List<Testimonial>,
    val terms: LegalPage,
    val privacy: LegalPage,
    val downloads: List<DownloadItem>,
    val quiz: List<QuizQuestion>,
    val mbi: List<String>,
    val dictionary: List<DictEntry>,
    val gallery: List<GalleryShot>,
)
