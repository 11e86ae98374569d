/* Stand-in for a sound card, not a real one: an ALSA pcm (type clock) that keeps time as a sound
 * card does and carries no sound. Capture gives one frame of silence per sample period and
 * overruns when the application reads later than one buffer; playback takes frames at once. The
 * file plugin of stubs/asound.conf puts the raw files in front of it. */
#include <errno.h>
#include <poll.h>
#include <stdint.h>
#include <stdlib.h>
#include <sys/timerfd.h>
#include <time.h>
#include <unistd.h>
#include <alsa/asoundlib.h>
#include <alsa/pcm_external.h>

typedef struct {
    snd_pcm_ioplug_t io;
    struct timespec start;
    snd_pcm_uframes_t transferred;
} clock_pcm;

static int clock_prepare(snd_pcm_ioplug_t *io) {
    clock_pcm *pcm = io->private_data;
    clock_gettime(CLOCK_MONOTONIC, &pcm->start);
    pcm->transferred = 0;
    return 0;
}

/* The poll descriptor ticks once a period while the stream runs. */
static int clock_start(snd_pcm_ioplug_t *io) {
    long period = 1000000000L * io->period_size / io->rate;
    struct itimerspec tick = {{0, period}, {0, period}};
    clock_prepare(io);
    return timerfd_settime(io->poll_fd, 0, &tick, NULL);
}

static int clock_stop(snd_pcm_ioplug_t *io) {
    struct itimerspec off = {{0, 0}, {0, 0}};
    return timerfd_settime(io->poll_fd, 0, &off, NULL);
}

static snd_pcm_sframes_t clock_pointer(snd_pcm_ioplug_t *io) {
    clock_pcm *pcm = io->private_data;
    struct timespec now;
    if (io->stream == SND_PCM_STREAM_PLAYBACK) return pcm->transferred;
    clock_gettime(CLOCK_MONOTONIC, &now);
    snd_pcm_uframes_t captured = ((now.tv_sec - pcm->start.tv_sec) * 1000000000LL + now.tv_nsec - pcm->start.tv_nsec) * io->rate / 1000000000LL;
    return captured > pcm->transferred + io->buffer_size ? -EPIPE : (snd_pcm_sframes_t) captured;
}

static snd_pcm_sframes_t clock_transfer(snd_pcm_ioplug_t *io, const snd_pcm_channel_area_t *areas, snd_pcm_uframes_t offset, snd_pcm_uframes_t size) {
    clock_pcm *pcm = io->private_data;
    if (io->stream == SND_PCM_STREAM_CAPTURE) snd_pcm_areas_silence(areas, offset, io->channels, size, io->format);
    pcm->transferred += size;
    return size;
}

static int clock_poll_revents(snd_pcm_ioplug_t *io, struct pollfd *pfd, unsigned int nfds, unsigned short *revents) {
    uint64_t ticks;
    if (read(io->poll_fd, &ticks, sizeof ticks) < 0 && errno != EAGAIN) return -errno;
    *revents = io->stream == SND_PCM_STREAM_CAPTURE ? POLLIN : POLLOUT;
    return 0;
}

static int clock_close(snd_pcm_ioplug_t *io) {
    close(io->poll_fd);
    free(io->private_data);
    return 0;
}

static const snd_pcm_ioplug_callback_t clock_callback = {
    .start = clock_start,
    .stop = clock_stop,
    .pointer = clock_pointer,
    .transfer = clock_transfer,
    .prepare = clock_prepare,
    .poll_revents = clock_poll_revents,
    .close = clock_close,
};

SND_PCM_PLUGIN_DEFINE_FUNC(clock) {
    static const unsigned int access[] = {SND_PCM_ACCESS_RW_INTERLEAVED};
    static const unsigned int formats[] = {SND_PCM_FORMAT_S16_LE};
    clock_pcm *pcm = calloc(1, sizeof *pcm);
    int err;
    pcm->io.version = SND_PCM_IOPLUG_VERSION;
    pcm->io.name = name;
    pcm->io.flags = SND_PCM_IOPLUG_FLAG_BOUNDARY_WA;
    pcm->io.poll_fd = timerfd_create(CLOCK_MONOTONIC, TFD_NONBLOCK);
    pcm->io.poll_events = stream == SND_PCM_STREAM_CAPTURE ? POLLIN : POLLOUT;
    pcm->io.callback = &clock_callback;
    pcm->io.private_data = pcm;
    if ((err = snd_pcm_ioplug_create(&pcm->io, name, stream, mode)) < 0) return err;
    snd_pcm_ioplug_set_param_list(&pcm->io, SND_PCM_IOPLUG_HW_ACCESS, 1, access);
    snd_pcm_ioplug_set_param_list(&pcm->io, SND_PCM_IOPLUG_HW_FORMAT, 1, formats);
    snd_pcm_ioplug_set_param_minmax(&pcm->io, SND_PCM_IOPLUG_HW_CHANNELS, 1, 2);
    snd_pcm_ioplug_set_param_minmax(&pcm->io, SND_PCM_IOPLUG_HW_RATE, 8000, 48000);
    snd_pcm_ioplug_set_param_minmax(&pcm->io, SND_PCM_IOPLUG_HW_PERIOD_BYTES, 64, 8192);
    snd_pcm_ioplug_set_param_minmax(&pcm->io, SND_PCM_IOPLUG_HW_PERIODS, 2, 64);
    *pcmp = pcm->io.pcm;
    return 0;
}

SND_PCM_PLUGIN_SYMBOL(clock);
