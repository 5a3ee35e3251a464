/*
 * Bit flags for DNS blocking categories; each takes its own bit, so several combine with or.
 */
package pro.zenridor.bag.presentation.dns

object DnsBlock {
    const val ADS = 0x01
    const val TRACKERS = 0x02
    const val MALWARE = 0x04
    const val GAMBLING = 0x08
    const val ADULT = 0x10
    const val SOCIAL = 0x20
    /**
     * All six bits set, which is 0x3F.
     */
    const val ALL = ADS or TRACKERS or MALWARE or GAMBLING or ADULT or SOCIAL
}
