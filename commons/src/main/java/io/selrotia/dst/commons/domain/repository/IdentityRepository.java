/*
 * Spring Data existence checks that tell whether any identity references a given photo, signature,
 * printout or fingerprint.
 */
package io.selrotia.dst.commons.domain.repository;

import io.selrotia.dst.commons.domain.entity.Fingerprint;
import io.selrotia.dst.commons.domain.entity.Identity;
import io.selrotia.dst.commons.domain.entity.Photo;
import io.selrotia.dst.commons.domain.entity.Printout;
import io.selrotia.dst.commons.domain.entity.Signature;

import org.springframework.data.jpa.repository.JpaRepository;

public interface IdentityRepository extends JpaRepository<Identity, Long> {

    boolean existsByPhoto(Photo photo);

    boolean existsBySignature(Signature signature);

    boolean existsByPrintout(Printout printout);

    /**
     * Matches either slot; passing the same fingerprint as both arguments asks whether it is used
     * as fingerprint1 or fingerprint2.
     */
    boolean existsByFingerprint1OrFingerprint2(Fingerprint fingerprint1, Fingerprint fingerprint2);
}
