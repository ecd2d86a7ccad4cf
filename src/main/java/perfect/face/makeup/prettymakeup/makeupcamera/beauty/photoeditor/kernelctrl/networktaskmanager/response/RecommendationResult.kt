/*
 * Holds a recommendation reply parsed by Gson: a base path plus a list of Recommendation entries.
 * SerializedName maps the snake_case JSON keys onto the Kotlin properties. Every constructor
 * parameter has a default, so Kotlin also emits a no-argument constructor, and keys missing from
 * the JSON keep those defaults. Recommendation defines its own value equality, hashing and text
 * form over all six fields, so entries can be compared or deduplicated by content.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response

import com.google.gson.annotations.SerializedName

@com.pf.common.annotation.JsonKeep
class RecommendationResult(
    @SerializedName("base_path") val basePath: String = "",
    val recommendations: List<RecommendationResult.Recommendation> = emptyList()
) : BaseResponse() {

    @com.pf.common.annotation.JsonKeep
    class Recommendation(
        val id: Int = -1,
        @SerializedName("postid") val postId: String = "",
        @SerializedName("large_thumbnail") val largeThumbnail: String = "",
        val similarity: String = "",
        @SerializedName("small_thumbnail") val smallThumbnail: String = "",
        @SerializedName("zip_url") val zipUrl: String = ""
    ) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            // Null and foreign types return false here, so the cast and the !! below cannot throw.
            if (other !is RecommendationResult.Recommendation) {
                return false
            }

            val that = other as RecommendationResult.Recommendation?
            return id == that!!.id &&
                postId == that.postId &&
                largeThumbnail == that.largeThumbnail &&
                similarity == that.similarity &&
                smallThumbnail == that.smallThumbnail &&
                zipUrl == that.zipUrl
        }

        /**
         * Folds the same six fields as equals with the 31 multiplier, so equal entries always hash
         * alike. For example, id 1 with all strings empty gives 1 × 31^5 = 28629151, since an
         * empty string hashes to 0.
         */
        override fun hashCode(): Int {
            var result = id
            result = 31 * result + postId.hashCode()
            result = 31 * result + largeThumbnail.hashCode()
            result = 31 * result + similarity.hashCode()
            result = 31 * result + smallThumbnail.hashCode()
            result = 31 * result + zipUrl.hashCode()
            return result
        }

        /**
         * Strings are printed without quotes, so an empty field shows as "postId=,".
         */
        override fun toString(): String {
            return "Recommendation(" +
                "id=" + id +
                ", postId=" + postId +
                ", largeThumbnail=" + largeThumbnail +
                ", similarity=" + similarity +
                ", smallThumbnail=" + smallThumbnail +
                ", zipUrl=" + zipUrl +
                ")"
        }
    }
}
