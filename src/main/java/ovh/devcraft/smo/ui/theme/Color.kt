/*
 * Defines opaque Compose colours as top-level constants in six tiers, told apart by the suffix on
 * each name: Light, LightMediumContrast, LightHighContrast, Dark, DarkMediumContrast and
 * DarkHighContrast. The first half gives each tier one 35-name set running from primary to
 * surfaceContainerHighest. The second half adds eight four-name groups per tier (orange, yellow,
 * green, aqua, blue, purple, red, grey), each laid out as X, onX, XContainer, onXContainer. No
 * value is computed from another, yet many literals repeat under different names, so editing one
 * hex leaves its twins unchanged. Nothing here chooses a tier; a caller picks each colour by name.
 */
package ovh.devcraft.smo.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Color(Long) reads each literal as 0xAARRGGBB, so 0xFF7E570C is alpha FF (fully opaque), red 7E,
 * green 57 and blue 0C. Every literal in this file starts with FF, so no value is translucent.
 * Keep the leading FF when editing: a six-digit literal such as 0x7E570C would give alpha 00 and
 * the colour would not show.
 */
val primaryLight = Color(0xFF7E570C)
val onPrimaryLight = Color(0xFFFFFFFF)
val primaryContainerLight = Color(0xFFE3B060)
val onPrimaryContainerLight = Color(0xFF3E2800)
/**
 * secondaryLight (00242B) and secondaryContainerLight (20454D) keep the same hex in all three
 * light tiers; in this pair of groups only onSecondaryContainer changes, from B6DCE6 here to
 * FFFFFF in the medium and high tiers.
 */
val secondaryLight = Color(0xFF00242B)
val onSecondaryLight = Color(0xFFFFFFFF)
val secondaryContainerLight = Color(0xFF20454D)
val onSecondaryContainerLight = Color(0xFFB6DCE6)
val tertiaryLight = Color(0xFF22260A)
val onTertiaryLight = Color(0xFFFFFFFF)
val tertiaryContainerLight = Color(0xFF434728)
val onTertiaryContainerLight = Color(0xFFDCE0B6)
/**
 * These four error values match the red group's base light values exactly (A73834, FFFFFF, F9746D,
 * 2A0002), and error matches red the same way in each of the other five tiers. They are separate
 * literals, so keeping them matched means editing both sets.
 */
val errorLight = Color(0xFFA73834)
val onErrorLight = Color(0xFFFFFFFF)
val errorContainerLight = Color(0xFFF9746D)
val onErrorContainerLight = Color(0xFF2A0002)
/**
 * background, onBackground, surface, surfaceVariant, surfaceDim, surfaceBright and the five
 * surfaceContainer values use the same hex in all three light tiers. A change to one of them for
 * light mode has to be repeated in three places.
 */
val backgroundLight = Color(0xFFFFF8F3)
val onBackgroundLight = Color(0xFF1F1B15)
val surfaceLight = Color(0xFFFDF8F8)
val onSurfaceLight = Color(0xFF1C1B1B)
val surfaceVariantLight = Color(0xFFECE0D8)
val onSurfaceVariantLight = Color(0xFF4D4540)
val outlineLight = Color(0xFF7E756F)
val outlineVariantLight = Color(0xFFD0C4BD)
val scrimLight = Color(0xFF000000)
val inverseSurfaceLight = Color(0xFF313030)
val inverseOnSurfaceLight = Color(0xFFF4F0EF)
val inversePrimaryLight = Color(0xFFF2BE6C)
val surfaceDimLight = Color(0xFFDDD9D8)
/**
 * surfaceBrightLight uses the same literal as surfaceLight (FDF8F8), so the two cannot be told
 * apart in this tier.
 */
val surfaceBrightLight = Color(0xFFFDF8F8)
/**
 * From Lowest to Highest every channel steps down, for example red FF, F7, F1, EB, E5, so each
 * higher container is darker in the light tiers. The dark ladder runs the other way.
 */
val surfaceContainerLowestLight = Color(0xFFFFFFFF)
val surfaceContainerLowLight = Color(0xFFF7F3F2)
val surfaceContainerLight = Color(0xFFF1EDEC)
val surfaceContainerHighLight = Color(0xFFEBE7E7)
val surfaceContainerHighestLight = Color(0xFFE5E2E1)
/**
 * Medium-contrast light tier. primary and error move to literals with every channel lower than in
 * the base tier (7E570C to 5C3D00, A73834 to 811B1C). All eight on-colours for primary, secondary,
 * tertiary and error, containers included, are FFFFFF here.
 */
val primaryLightMediumContrast = Color(0xFF5C3D00)
val onPrimaryLightMediumContrast = Color(0xFFFFFFFF)
val primaryContainerLightMediumContrast = Color(0xFF976D23)
val onPrimaryContainerLightMediumContrast = Color(0xFFFFFFFF)
val secondaryLightMediumContrast = Color(0xFF00242B)
val onSecondaryLightMediumContrast = Color(0xFFFFFFFF)
val secondaryContainerLightMediumContrast = Color(0xFF20454D)
val onSecondaryContainerLightMediumContrast = Color(0xFFFFFFFF)
val tertiaryLightMediumContrast = Color(0xFF22260A)
val onTertiaryLightMediumContrast = Color(0xFFFFFFFF)
val tertiaryContainerLightMediumContrast = Color(0xFF434728)
val onTertiaryContainerLightMediumContrast = Color(0xFFFFFFFF)
val errorLightMediumContrast = Color(0xFF811B1C)
val onErrorLightMediumContrast = Color(0xFFFFFFFF)
val errorContainerLightMediumContrast = Color(0xFFC54D48)
val onErrorContainerLightMediumContrast = Color(0xFFFFFFFF)
val backgroundLightMediumContrast = Color(0xFFFFF8F3)
val onBackgroundLightMediumContrast = Color(0xFF1F1B15)
val surfaceLightMediumContrast = Color(0xFFFDF8F8)
val onSurfaceLightMediumContrast = Color(0xFF1C1B1B)
val surfaceVariantLightMediumContrast = Color(0xFFECE0D8)
val onSurfaceVariantLightMediumContrast = Color(0xFF49413C)
val outlineLightMediumContrast = Color(0xFF665D57)
/**
 * outlineVariant drops from D0C4BD in the base light tier to 827972 here, while outline moves only
 * from 7E756F to 665D57, so the two are much closer in this tier.
 */
val outlineVariantLightMediumContrast = Color(0xFF827972)
val scrimLightMediumContrast = Color(0xFF000000)
val inverseSurfaceLightMediumContrast = Color(0xFF313030)
val inverseOnSurfaceLightMediumContrast = Color(0xFFF4F0EF)
val inversePrimaryLightMediumContrast = Color(0xFFF2BE6C)
val surfaceDimLightMediumContrast = Color(0xFFDDD9D8)
val surfaceBrightLightMediumContrast = Color(0xFFFDF8F8)
val surfaceContainerLowestLightMediumContrast = Color(0xFFFFFFFF)
val surfaceContainerLowLightMediumContrast = Color(0xFFF7F3F2)
val surfaceContainerLightMediumContrast = Color(0xFFF1EDEC)
val surfaceContainerHighLightMediumContrast = Color(0xFFEBE7E7)
val surfaceContainerHighestLightMediumContrast = Color(0xFFE5E2E1)
/**
 * High-contrast light tier. Its containers reuse the medium tier's main colours: primaryContainer
 * here equals primaryLightMediumContrast (5C3D00), and errorContainer equals
 * errorLightMediumContrast (811B1C). Every on-colour for these four roles is again FFFFFF.
 */
val primaryLightHighContrast = Color(0xFF311F00)
val onPrimaryLightHighContrast = Color(0xFFFFFFFF)
val primaryContainerLightHighContrast = Color(0xFF5C3D00)
val onPrimaryContainerLightHighContrast = Color(0xFFFFFFFF)
val secondaryLightHighContrast = Color(0xFF00242B)
val onSecondaryLightHighContrast = Color(0xFFFFFFFF)
val secondaryContainerLightHighContrast = Color(0xFF20454D)
val onSecondaryContainerLightHighContrast = Color(0xFFFFFFFF)
val tertiaryLightHighContrast = Color(0xFF202409)
val onTertiaryLightHighContrast = Color(0xFFFFFFFF)
val tertiaryContainerLightHighContrast = Color(0xFF414527)
val onTertiaryContainerLightHighContrast = Color(0xFFFFFFFF)
val errorLightHighContrast = Color(0xFF4D0005)
val onErrorLightHighContrast = Color(0xFFFFFFFF)
val errorContainerLightHighContrast = Color(0xFF811B1C)
val onErrorContainerLightHighContrast = Color(0xFFFFFFFF)
val backgroundLightHighContrast = Color(0xFFFFF8F3)
val onBackgroundLightHighContrast = Color(0xFF1F1B15)
val surfaceLightHighContrast = Color(0xFFFDF8F8)
/**
 * onSurface is pure 000000 only in this light tier; the base and medium light tiers use 1C1B1B.
 */
val onSurfaceLightHighContrast = Color(0xFF000000)
val surfaceVariantLightHighContrast = Color(0xFFECE0D8)
val onSurfaceVariantLightHighContrast = Color(0xFF29231E)
/**
 * outline and outlineVariant share 49413C in this tier, the same literal as
 * onSurfaceVariantLightMediumContrast.
 */
val outlineLightHighContrast = Color(0xFF49413C)
val outlineVariantLightHighContrast = Color(0xFF49413C)
val scrimLightHighContrast = Color(0xFF000000)
val inverseSurfaceLightHighContrast = Color(0xFF313030)
val inverseOnSurfaceLightHighContrast = Color(0xFFFFFFFF)
val inversePrimaryLightHighContrast = Color(0xFFFFE9CD)
val surfaceDimLightHighContrast = Color(0xFFDDD9D8)
val surfaceBrightLightHighContrast = Color(0xFFFDF8F8)
val surfaceContainerLowestLightHighContrast = Color(0xFFFFFFFF)
val surfaceContainerLowLightHighContrast = Color(0xFFF7F3F2)
val surfaceContainerLightHighContrast = Color(0xFFF1EDEC)
val surfaceContainerHighLightHighContrast = Color(0xFFEBE7E7)
val surfaceContainerHighestLightHighContrast = Color(0xFFE5E2E1)
/**
 * Base dark tier. primaryDark (FEC875) and primaryContainerDark (D19F51) reappear unchanged in the
 * dark medium tier and in the yellow dark groups.
 */
val primaryDark = Color(0xFFFEC875)
val onPrimaryDark = Color(0xFF442C00)
val primaryContainerDark = Color(0xFFD19F51)
val onPrimaryContainerDark = Color(0xFF2A1A00)
val secondaryDark = Color(0xFFA7CDD7)
val onSecondaryDark = Color(0xFF0D353D)
val secondaryContainerDark = Color(0xFF022D35)
val onSecondaryContainerDark = Color(0xFF95BAC4)
val tertiaryDark = Color(0xFFC6CAA2)
val onTertiaryDark = Color(0xFF2F3316)
val tertiaryContainerDark = Color(0xFF2B2F13)
val onTertiaryContainerDark = Color(0xFFB9BD96)
val errorDark = Color(0xFFFFB3AD)
val onErrorDark = Color(0xFF66050C)
val errorContainerDark = Color(0xFFC54D48)
val onErrorContainerDark = Color(0xFFFFFFFF)
val backgroundDark = Color(0xFF17130D)
val onBackgroundDark = Color(0xFFEBE1D7)
/**
 * surfaceDark and surfaceDimDark share 141313, and both keep that value in all three dark tiers,
 * as do background, surfaceBright and the surfaceContainer ladder.
 */
val surfaceDark = Color(0xFF141313)
val onSurfaceDark = Color(0xFFE5E2E1)
val surfaceVariantDark = Color(0xFF4D4540)
val onSurfaceVariantDark = Color(0xFFD0C4BD)
val outlineDark = Color(0xFF998F88)
/**
 * outlineVariantDark repeats surfaceVariantDark (4D4540) exactly.
 */
val outlineVariantDark = Color(0xFF4D4540)
val scrimDark = Color(0xFF000000)
val inverseSurfaceDark = Color(0xFFE5E2E1)
val inverseOnSurfaceDark = Color(0xFF313030)
/**
 * inversePrimaryDark uses the same literal as primaryLight (7E570C), while inversePrimaryLight
 * (F2BE6C) does not match primaryDark (FEC875).
 */
val inversePrimaryDark = Color(0xFF7E570C)
val surfaceDimDark = Color(0xFF141313)
val surfaceBrightDark = Color(0xFF3A3939)
/**
 * Here every channel steps up from Lowest to Highest (0E, 1C, 20, 2B, 35 in red), so each higher
 * container is lighter in the dark tiers.
 */
val surfaceContainerLowestDark = Color(0xFF0E0E0E)
val surfaceContainerLowDark = Color(0xFF1C1B1B)
val surfaceContainerDark = Color(0xFF201F1F)
val surfaceContainerHighDark = Color(0xFF2B2A2A)
val surfaceContainerHighestDark = Color(0xFF353434)
/**
 * Medium-contrast dark tier. primary and primaryContainer keep the base dark literals, while
 * onPrimaryContainer, onSecondaryContainer, onTertiaryContainer and onErrorContainer all become
 * 000000.
 */
val primaryDarkMediumContrast = Color(0xFFFEC875)
val onPrimaryDarkMediumContrast = Color(0xFF291900)
val primaryContainerDarkMediumContrast = Color(0xFFD19F51)
val onPrimaryContainerDarkMediumContrast = Color(0xFF000000)
val secondaryDarkMediumContrast = Color(0xFFABD1DB)
val onSecondaryDarkMediumContrast = Color(0xFF00191F)
val secondaryContainerDarkMediumContrast = Color(0xFF7297A0)
val onSecondaryContainerDarkMediumContrast = Color(0xFF000000)
val tertiaryDarkMediumContrast = Color(0xFFCACEA6)
val onTertiaryDarkMediumContrast = Color(0xFF151802)
val tertiaryContainerDarkMediumContrast = Color(0xFF8F946F)
val onTertiaryContainerDarkMediumContrast = Color(0xFF000000)
val errorDarkMediumContrast = Color(0xFFFFB9B3)
val onErrorDarkMediumContrast = Color(0xFF370003)
val errorContainerDarkMediumContrast = Color(0xFFE96861)
val onErrorContainerDarkMediumContrast = Color(0xFF000000)
val backgroundDarkMediumContrast = Color(0xFF17130D)
val onBackgroundDarkMediumContrast = Color(0xFFEBE1D7)
val surfaceDarkMediumContrast = Color(0xFF141313)
val onSurfaceDarkMediumContrast = Color(0xFFFEFAF9)
val surfaceVariantDarkMediumContrast = Color(0xFF4D4540)
val onSurfaceVariantDarkMediumContrast = Color(0xFFD4C9C1)
val outlineDarkMediumContrast = Color(0xFFABA19A)
val outlineVariantDarkMediumContrast = Color(0xFF8B817B)
val scrimDarkMediumContrast = Color(0xFF000000)
val inverseSurfaceDarkMediumContrast = Color(0xFFE5E2E1)
val inverseOnSurfaceDarkMediumContrast = Color(0xFF2B2A2A)
val inversePrimaryDarkMediumContrast = Color(0xFF624100)
val surfaceDimDarkMediumContrast = Color(0xFF141313)
val surfaceBrightDarkMediumContrast = Color(0xFF3A3939)
val surfaceContainerLowestDarkMediumContrast = Color(0xFF0E0E0E)
val surfaceContainerLowDarkMediumContrast = Color(0xFF1C1B1B)
val surfaceContainerDarkMediumContrast = Color(0xFF201F1F)
val surfaceContainerHighDarkMediumContrast = Color(0xFF2B2A2A)
val surfaceContainerHighestDarkMediumContrast = Color(0xFF353434)
/**
 * High-contrast dark tier. Every on-colour for primary, secondary, tertiary and error, containers
 * included, is 000000. secondaryContainer, tertiaryContainer and errorContainer reuse the medium
 * tier's main colours (ABD1DB, CACEA6, FFB9B3). primaryContainer (F7C270) does not match
 * primaryDarkMediumContrast (FEC875).
 */
val primaryDarkHighContrast = Color(0xFFFFFAF7)
val onPrimaryDarkHighContrast = Color(0xFF000000)
val primaryContainerDarkHighContrast = Color(0xFFF7C270)
val onPrimaryContainerDarkHighContrast = Color(0xFF000000)
val secondaryDarkHighContrast = Color(0xFFF3FCFF)
val onSecondaryDarkHighContrast = Color(0xFF000000)
val secondaryContainerDarkHighContrast = Color(0xFFABD1DB)
val onSecondaryContainerDarkHighContrast = Color(0xFF000000)
val tertiaryDarkHighContrast = Color(0xFFFAFED3)
val onTertiaryDarkHighContrast = Color(0xFF000000)
val tertiaryContainerDarkHighContrast = Color(0xFFCACEA6)
val onTertiaryContainerDarkHighContrast = Color(0xFF000000)
val errorDarkHighContrast = Color(0xFFFFF9F9)
val onErrorDarkHighContrast = Color(0xFF000000)
val errorContainerDarkHighContrast = Color(0xFFFFB9B3)
val onErrorContainerDarkHighContrast = Color(0xFF000000)
val backgroundDarkHighContrast = Color(0xFF17130D)
val onBackgroundDarkHighContrast = Color(0xFFEBE1D7)
val surfaceDarkHighContrast = Color(0xFF141313)
val onSurfaceDarkHighContrast = Color(0xFFFFFFFF)
val surfaceVariantDarkHighContrast = Color(0xFF4D4540)
val onSurfaceVariantDarkHighContrast = Color(0xFFFFFAF8)
/**
 * outline and outlineVariant share D4C9C1 here, which is also onSurfaceVariantDarkMediumContrast.
 */
val outlineDarkHighContrast = Color(0xFFD4C9C1)
val outlineVariantDarkHighContrast = Color(0xFFD4C9C1)
val scrimDarkHighContrast = Color(0xFF000000)
val inverseSurfaceDarkHighContrast = Color(0xFFE5E2E1)
val inverseOnSurfaceDarkHighContrast = Color(0xFF000000)
val inversePrimaryDarkHighContrast = Color(0xFF3B2600)
val surfaceDimDarkHighContrast = Color(0xFF141313)
val surfaceBrightDarkHighContrast = Color(0xFF3A3939)
val surfaceContainerLowestDarkHighContrast = Color(0xFF0E0E0E)
val surfaceContainerLowDarkHighContrast = Color(0xFF1C1B1B)
val surfaceContainerDarkHighContrast = Color(0xFF201F1F)
val surfaceContainerHighDarkHighContrast = Color(0xFF2B2A2A)
val surfaceContainerHighestDarkHighContrast = Color(0xFF353434)

// Orange
val orangeLight                         = Color(0xFF954A11)
/**
 * In the base light tier every onX of the eight groups is FFFFFF. Each onXContainer is a non-white
 * literal, except onGreyContainerLight, which is FFFFFF.
 */
val onOrangeLight                       = Color(0xFFFFFFFF)
val orangeContainerLight                = Color(0xFFF49557)
val onOrangeContainerLight              = Color(0xFF3B1700)

/**
 * In all six tiers the yellow group's four literals equal the primary, onPrimary, primaryContainer
 * and onPrimaryContainer literals of that tier. For example, yellowLight and primaryLight are both
 * 7E570C. A change to one does not carry over to the other.
 */
val yellowLight                         = Color(0xFF7E570C)
val onYellowLight                       = Color(0xFFFFFFFF)
val yellowContainerLight                = Color(0xFFE3B060)
val onYellowContainerLight              = Color(0xFF3E2800)

// Green
val greenLight                         = Color(0xFF59641C)
val onGreenLight                       = Color(0xFFFFFFFF)
val greenContainerLight                = Color(0xFFB3C06E)
val onGreenContainerLight              = Color(0xFF283000)

// Aqua
val aquaLight                         = Color(0xFF40683D)
val onAquaLight                       = Color(0xFFFFFFFF)
val aquaContainerLight                = Color(0xFF93BF8C)
val onAquaContainerLight              = Color(0xFF072F0B)

// Blue
val blueLight                  = Color(0xFF37675D)
val onBlueLight                = Color(0xFFFFFFFF)
val blueContainerLight         = Color(0xFF88BAAE)
val onBlueContainerLight       = Color(0xFF002B24)

// Purple
val purpleLight                         = Color(0xFF8C4A5E)
val onPurpleLight                       = Color(0xFFFFFFFF)
val purpleContainerLight                = Color(0xFFE091A6)
val onPurpleContainerLight              = Color(0xFF3B081C)

// Red
val redLight                  = Color(0xFFA73834)
val onRedLight                = Color(0xFFFFFFFF)
val redContainerLight         = Color(0xFFF9746D)
val onRedContainerLight       = Color(0xFF2A0002)

// Grey
val greyLight                  = Color(0xFF564B41)
val onGreyLight                = Color(0xFFFFFFFF)
/**
 * greyContainerLight (7C6F64) is the only container among the eight groups that stays the same
 * between the base and medium light tiers. Each of the other seven changes.
 */
val greyContainerLight         = Color(0xFF7C6F64)
val onGreyContainerLight       = Color(0xFFFFFFFF)

/**
 * Medium-contrast light groups. Every onX and onXContainer of the eight groups in this tier is
 * FFFFFF.
 */
val orangeLightMediumContrast = Color(0xFF6F3100)
val onOrangeLightMediumContrast = Color(0xFFFFFFFF)
val orangeContainerLightMediumContrast = Color(0xFFB15F27)
val onOrangeContainerLightMediumContrast = Color(0xFFFFFFFF)

val yellowLightMediumContrast = Color(0xFF5C3D00)
val onYellowLightMediumContrast = Color(0xFFFFFFFF)
val yellowContainerLightMediumContrast = Color(0xFF976D23)
val onYellowContainerLightMediumContrast = Color(0xFFFFFFFF)

val greenLightMediumContrast = Color(0xFF3D4700)
val onGreenLightMediumContrast = Color(0xFFFFFFFF)
val greenContainerLightMediumContrast = Color(0xFF6F7A31)
val onGreenContainerLightMediumContrast = Color(0xFFFFFFFF)

val aquaLightMediumContrast = Color(0xFF254B23)
val onAquaLightMediumContrast = Color(0xFFFFFFFF)
val aquaContainerLightMediumContrast = Color(0xFF567E51)
val onAquaContainerLightMediumContrast = Color(0xFFFFFFFF)

val blueLightMediumContrast = Color(0xFF184B42)
val onBlueLightMediumContrast = Color(0xFFFFFFFF)
val blueContainerLightMediumContrast = Color(0xFF4D7D73)
val onBlueContainerLightMediumContrast = Color(0xFFFFFFFF)

val purpleLightMediumContrast = Color(0xFF6B2F42)
val onPurpleLightMediumContrast = Color(0xFFFFFFFF)
val purpleContainerLightMediumContrast = Color(0xFFA66074)
val onPurpleContainerLightMediumContrast = Color(0xFFFFFFFF)

val redLightMediumContrast = Color(0xFF811B1C)
val onRedLightMediumContrast = Color(0xFFFFFFFF)
val redContainerLightMediumContrast = Color(0xFFC54D48)
val onRedContainerLightMediumContrast = Color(0xFFFFFFFF)

val greyLightMediumContrast = Color(0xFF4C4137)
val onGreyLightMediumContrast = Color(0xFFFFFFFF)
val greyContainerLightMediumContrast = Color(0xFF7C6F64)
val onGreyContainerLightMediumContrast = Color(0xFFFFFFFF)

/**
 * High-contrast light groups. For all eight groups XContainerLightHighContrast equals
 * XLightMediumContrast. For example, orange is 6F3100 in both places, and red is 811B1C. All
 * on-colours stay FFFFFF.
 */
val orangeLightHighContrast = Color(0xFF3C1800)
val onOrangeLightHighContrast = Color(0xFFFFFFFF)
val orangeContainerLightHighContrast = Color(0xFF6F3100)
val onOrangeContainerLightHighContrast = Color(0xFFFFFFFF)

val yellowLightHighContrast = Color(0xFF311F00)
val onYellowLightHighContrast = Color(0xFFFFFFFF)
val yellowContainerLightHighContrast = Color(0xFF5C3D00)
val onYellowContainerLightHighContrast = Color(0xFFFFFFFF)

val greenLightHighContrast = Color(0xFF1F2500)
val onGreenLightHighContrast = Color(0xFFFFFFFF)
val greenContainerLightHighContrast = Color(0xFF3D4700)
val onGreenContainerLightHighContrast = Color(0xFFFFFFFF)

val aquaLightHighContrast = Color(0xFF022906)
val onAquaLightHighContrast = Color(0xFFFFFFFF)
val aquaContainerLightHighContrast = Color(0xFF254B23)
val onAquaContainerLightHighContrast = Color(0xFFFFFFFF)

val blueLightHighContrast = Color(0xFF002822)
val onBlueLightHighContrast = Color(0xFFFFFFFF)
val blueContainerLightHighContrast = Color(0xFF184B42)
val onBlueContainerLightHighContrast = Color(0xFFFFFFFF)

val purpleLightHighContrast = Color(0xFF420E22)
val onPurpleLightHighContrast = Color(0xFFFFFFFF)
val purpleContainerLightHighContrast = Color(0xFF6B2F42)
val onPurpleContainerLightHighContrast = Color(0xFFFFFFFF)

val redLightHighContrast = Color(0xFF4D0005)
val onRedLightHighContrast = Color(0xFFFFFFFF)
val redContainerLightHighContrast = Color(0xFF811B1C)
val onRedContainerLightHighContrast = Color(0xFFFFFFFF)

val greyLightHighContrast = Color(0xFF292118)
val onGreyLightHighContrast = Color(0xFFFFFFFF)
val greyContainerLightHighContrast = Color(0xFF4C4137)
val onGreyContainerLightHighContrast = Color(0xFFFFFFFF)

/**
 * Base dark groups. onPurpleContainerDark is 000000, onRedContainerDark and onGreyContainerDark
 * are FFFFFF, and the other five onXContainer values are non-neutral literals, for example 170500
 * for orange.
 */
val orangeDark = Color(0xFFFFB68B)
val onOrangeDark = Color(0xFF522300)
val orangeContainerDark = Color(0xFFDF8348)
val onOrangeContainerDark = Color(0xFF170500)

val yellowDark = Color(0xFFFEC875)
val onYellowDark = Color(0xFF442C00)
val yellowContainerDark = Color(0xFFD19F51)
val onYellowContainerDark = Color(0xFF2A1A00)

val greenDark = Color(0xFFCBD883)
val onGreenDark = Color(0xFF2C3400)
val greenContainerDark = Color(0xFFA2AF5F)
val onGreenContainerDark = Color(0xFF1A2000)

val aquaDark = Color(0xFFA9D6A1)
val onAquaDark = Color(0xFF123813)
val aquaContainerDark = Color(0xFF82AC7B)
val onAquaContainerDark = Color(0xFF001B02)

val blueDark = Color(0xFF9ED0C5)
val onBlueDark = Color(0xFF003730)
val blueContainerDark = Color(0xFF75A69B)
val onBlueContainerDark = Color(0xFF00120E)

val purpleDark = Color(0xFFFFB1C5)
val onPurpleDark = Color(0xFF541D30)
val purpleContainerDark = Color(0xFFCA7F94)
val onPurpleContainerDark = Color(0xFF000000)

val redDark = Color(0xFFFFB3AD)
val onRedDark = Color(0xFF66050C)
val redContainerDark = Color(0xFFC54D48)
val onRedContainerDark = Color(0xFFFFFFFF)

val greyDark = Color(0xFFD4C4B7)
val onGreyDark = Color(0xFF382F26)
val greyContainerDark = Color(0xFF72665B)
val onGreyContainerDark = Color(0xFFFFFFFF)

/**
 * Medium-contrast dark groups. Every onXContainer is 000000. The container literals match the base
 * dark tier for orange, yellow, green, aqua, blue and purple. red moves from C54D48 to E96861, and
 * grey from 72665B to 9C8E82.
 */
val orangeDarkMediumContrast = Color(0xFFFFBC95)
val onOrangeDarkMediumContrast = Color(0xFF2A0E00)
val orangeContainerDarkMediumContrast = Color(0xFFDF8348)
val onOrangeContainerDarkMediumContrast = Color(0xFF000000)

val yellowDarkMediumContrast = Color(0xFFFEC875)
val onYellowDarkMediumContrast = Color(0xFF291900)
val yellowContainerDarkMediumContrast = Color(0xFFD19F51)
val onYellowContainerDarkMediumContrast = Color(0xFF000000)

/**
 * greenDarkMediumContrast keeps the base dark literal (CBD883), as yellow does (FEC875). orange,
 * aqua, blue, purple, red and grey change between these two tiers.
 */
val greenDarkMediumContrast = Color(0xFFCBD883)
val onGreenDarkMediumContrast = Color(0xFF1A1F00)
val greenContainerDarkMediumContrast = Color(0xFFA2AF5F)
val onGreenContainerDarkMediumContrast = Color(0xFF000000)

val aquaDarkMediumContrast = Color(0xFFAAD6A2)
val onAquaDarkMediumContrast = Color(0xFF001C02)
val aquaContainerDarkMediumContrast = Color(0xFF82AC7B)
val onAquaContainerDarkMediumContrast = Color(0xFF000000)

val blueDarkMediumContrast = Color(0xFFA3D5C9)
val onBlueDarkMediumContrast = Color(0xFF001A16)
val blueContainerDarkMediumContrast = Color(0xFF75A69B)
val onBlueContainerDarkMediumContrast = Color(0xFF000000)

val purpleDarkMediumContrast = Color(0xFFFFB7C9)
val onPurpleDarkMediumContrast = Color(0xFF330316)
val purpleContainerDarkMediumContrast = Color(0xFFCA7F94)
val onPurpleContainerDarkMediumContrast = Color(0xFF000000)

val redDarkMediumContrast = Color(0xFFFFB9B3)
val onRedDarkMediumContrast = Color(0xFF370003)
val redContainerDarkMediumContrast = Color(0xFFE96861)
val onRedContainerDarkMediumContrast = Color(0xFF000000)

val greyDarkMediumContrast = Color(0xFFD8C8BB)
val onGreyDarkMediumContrast = Color(0xFF1D150D)
val greyContainerDarkMediumContrast = Color(0xFF9C8E82)
val onGreyContainerDarkMediumContrast = Color(0xFF000000)

/**
 * High-contrast dark groups. Every onX and onXContainer is 000000. For orange, aqua, blue, purple,
 * red and grey, XContainerDarkHighContrast equals XDarkMediumContrast (FFBC95 for orange). yellow
 * (F7C270) and green (C5D27E) differ from their medium values.
 */
val orangeDarkHighContrast = Color(0xFFFFFAF8)
val onOrangeDarkHighContrast = Color(0xFF000000)
val orangeContainerDarkHighContrast = Color(0xFFFFBC95)
val onOrangeContainerDarkHighContrast = Color(0xFF000000)

val yellowDarkHighContrast = Color(0xFFFFFAF7)
val onYellowDarkHighContrast = Color(0xFF000000)
val yellowContainerDarkHighContrast = Color(0xFFF7C270)
val onYellowContainerDarkHighContrast = Color(0xFF000000)

val greenDarkHighContrast = Color(0xFFF9FFCE)
val onGreenDarkHighContrast = Color(0xFF000000)
val greenContainerDarkHighContrast = Color(0xFFC5D27E)
val onGreenContainerDarkHighContrast = Color(0xFF000000)

val aquaDarkHighContrast = Color(0xFFF1FFE9)
val onAquaDarkHighContrast = Color(0xFF000000)
val aquaContainerDarkHighContrast = Color(0xFFAAD6A2)
val onAquaContainerDarkHighContrast = Color(0xFF000000)

val blueDarkHighContrast = Color(0xFFECFFF9)
val onBlueDarkHighContrast = Color(0xFF000000)
val blueContainerDarkHighContrast = Color(0xFFA3D5C9)
val onBlueContainerDarkHighContrast = Color(0xFF000000)

val purpleDarkHighContrast = Color(0xFFFFF9F9)
val onPurpleDarkHighContrast = Color(0xFF000000)
val purpleContainerDarkHighContrast = Color(0xFFFFB7C9)
val onPurpleContainerDarkHighContrast = Color(0xFF000000)

/**
 * redDarkHighContrast shares FFF9F9 with purpleDarkHighContrast and errorDarkHighContrast, so
 * these three cannot be told apart in this tier.
 */
val redDarkHighContrast = Color(0xFFFFF9F9)
val onRedDarkHighContrast = Color(0xFF000000)
val redContainerDarkHighContrast = Color(0xFFFFB9B3)
val onRedContainerDarkHighContrast = Color(0xFF000000)

/**
 * greyDarkHighContrast uses the same literal as orangeDarkHighContrast (FFFAF8). Only their
 * containers, D8C8BB and FFBC95, differ.
 */
val greyDarkHighContrast = Color(0xFFFFFAF8)
val onGreyDarkHighContrast = Color(0xFF000000)
val greyContainerDarkHighContrast = Color(0xFFD8C8BB)
val onGreyContainerDarkHighContrast = Color(0xFF000000)
